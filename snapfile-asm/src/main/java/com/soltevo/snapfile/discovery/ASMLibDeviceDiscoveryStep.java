/*
 * Discovers ASMLib disks: the ASMLib helper extracts a disk name from the identifier and resolves
 * that name to a backing file. exists and map first check that the identifier has the ASMLib form
 * and then query the disk. construct only extracts the name and wraps the file storage component
 * it is handed. map offers the backing file's absolute path as either a partition or a base
 * device. The helper arrives through a setter, not through an annotated field.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.asmlib.ASMLib;
import com.soltevo.oracle.platform.asmlib.ASMLibException;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.FileStorageComponent;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class ASMLibDeviceDiscoveryStep extends OneToOneDiscoveryStep<ASMLibDevice, FileStorageComponent> {

    /**
     * Set once through setASMLib; every method in this step calls through it.
     */
    private ASMLib asmLib;

    @LazilyAutowired
    void setASMLib(final ASMLib asmLib) {
        this.asmLib = asmLib;
    }

    /**
     * Returns false for identifiers that are not ASMLib identifiers or that name an unknown ASMLib disk.
     * 
     * {@inheritDoc}
     */
    public boolean exists(final DefiniteIdentifier<ASMLibDevice> identifier, final DiscoverySession discoverySession) {
        String diskIdentifier = identifier.getString();

        if (!asmLib.isASMLibIdentifier(diskIdentifier)) {
            return false;
        }

        String diskName = asmLib.extractASMLibDiskName(diskIdentifier);
        try {
            File diskFile = asmLib.queryDisk(diskName);
            // A null file from queryDisk is treated as a disk that does not exist, the same as the
            // unknown-disk exception below.
            return diskFile != null;

        } catch (ASMLibException e) {
            // Only an exception whose message contains the localised code for an unknown ASMLib
            // disk becomes false; any other ASMLib failure propagates to the caller.
            if (e.getMessage().contains(MessageBundle.code(MsgKey.ASMLIB_UNKNOWN_A_S_M_LIB_DISK))) {
                return false;
            }
            throw e;
        }
    }

    @Override
    protected ASMLibDevice construct(final DefiniteIdentifier<ASMLibDevice> identifier, final FileStorageComponent underlyingStorageComponent, final DiscoverySession discoverySession) {
        // The model stores the extracted disk name, not the full identifier string.
        return new ASMLibDevice(asmLib.extractASMLibDiskName(identifier.getString()), underlyingStorageComponent);
    }

    /** {@inheritDoc} */
    @Override
    protected Map<DefiniteIdentifier<ASMLibDevice>, IndefiniteIdentifier<FileStorageComponent>> map(final Set<DefiniteIdentifier<ASMLibDevice>> identifiers, final DiscoverySession discoverySession) {
        Map<DefiniteIdentifier<ASMLibDevice>, IndefiniteIdentifier<FileStorageComponent>> map = new HashMap<DefiniteIdentifier<ASMLibDevice>, IndefiniteIdentifier<FileStorageComponent>>();
        for (DefiniteIdentifier<ASMLibDevice> identifier : identifiers) {
            String diskIdentifier = identifier.getString();
            // Identifiers that are not in ASMLib form are skipped and get no entry.
            if (asmLib.isASMLibIdentifier(diskIdentifier)) {
                String diskName = asmLib.extractASMLibDiskName(diskIdentifier);
                // Unlike exists, map neither catches ASMLibException nor tests for a null file. An
                // unknown disk here propagates the exception, and a null result fails at
                // getAbsolutePath.
                File diskFile = asmLib.queryDisk(diskName);
                // The backing file could be a partition or a whole device, so both classes are
                // offered for resolution.
                map.put(identifier, new IndefiniteIdentifier<FileStorageComponent>(diskFile.getAbsolutePath(), Partition.class, BaseDevice.class));
            }
        }
        return map;
    }

    /** {@inheritDoc} */
    public Class<ASMLibDevice> getDiscoverableClass() {
        return ASMLibDevice.class;
    }

    /** {@inheritDoc} */
    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
