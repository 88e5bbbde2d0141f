/*
 * Discovers ASM disks whose identifier string is the disk's compound index written as a decimal
 * number, and the step keeps no state between calls. Each method asks the local ASM instance for
 * that index again. map points every disk still known to the instance at its path. construct wraps
 * the component it is handed together with the disk's compound index and name.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.oracle.asm.ASMDiskInfo;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class ASMDiskDiscoveryStep extends OneToOneDiscoveryStep<ASMDisk, StorageComponent> {

    @LazilyAutowired
    private LocalASMInstance localASMInstance;

    /** {@inheritDoc} */
    public boolean exists(final DefiniteIdentifier<ASMDisk> identifier, final DiscoverySession discoverySession) {
        // Long.parseLong throws NumberFormatException when the identifier is not a decimal number,
        // so "42" is looked up while a disk name such as "DATA_0001" fails before any query is
        // made.
        return localASMInstance.queryDiskByCompoundIndex(Long.parseLong(identifier.getString())) != null;
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    protected Map<DefiniteIdentifier<ASMDisk>, IndefiniteIdentifier<StorageComponent>> map(final Set<DefiniteIdentifier<ASMDisk>> identifiers, final DiscoverySession discoverySession) {
        Map<DefiniteIdentifier<ASMDisk>, IndefiniteIdentifier<StorageComponent>> map = new HashMap<DefiniteIdentifier<ASMDisk>, IndefiniteIdentifier<StorageComponent>>();
        for (DefiniteIdentifier<ASMDisk> identifier : identifiers) {
            ASMDiskInfo asmDiskInfo = localASMInstance.queryDiskByCompoundIndex(Long.parseLong(identifier.getString()));
            // Disks the instance no longer reports get no entry, so three identifiers with one
            // dropped disk yield a map of two.
            if (asmDiskInfo != null) {
                // The path alone does not tell which kind of component backs the disk, so four
                // possible classes are offered: ASMLib device, host file, raw device or partition.
                map.put(identifier, new IndefiniteIdentifier<StorageComponent>(asmDiskInfo.getPath(), ASMLibDevice.class, HostMountedFileSystemFile.class, RawDevice.class, Partition.class));
            }
        }
        return map;
    }

    /** {@inheritDoc} */
    @Override
    protected ASMDisk construct(final DefiniteIdentifier<ASMDisk> identifier, final StorageComponent storageComponent, final DiscoverySession discoverySession) {
        // There is no null check, so the disk must still exist here; if it vanished after map,
        // asmDiskInfo is null and the next line throws NullPointerException.
        ASMDiskInfo asmDiskInfo = localASMInstance.queryDiskByCompoundIndex(Long.parseLong(identifier.getString()));
        return new ASMDisk(asmDiskInfo.getCompoundIndex(), asmDiskInfo.getName(), storageComponent);
    }

    public Class<ASMDisk> getDiscoverableClass() {
        return ASMDisk.class;
    }

}
