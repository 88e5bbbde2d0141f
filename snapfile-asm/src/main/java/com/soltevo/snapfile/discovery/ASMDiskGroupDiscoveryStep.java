/*
 * Discovers ASM disk groups from an identifier that is an ASM path. ASMFile reduces that path to
 * the disk group name before the local ASM instance is queried. map expands each known group into
 * one identifier per member disk, keyed by the compound index as a decimal string, which is the
 * form ASMDiskDiscoveryStep parses back with Long.parseLong. construct looks the group up again to
 * get its group number and wraps the disks it receives. No query result is cached between calls.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.oracle.asm.ASMDiskGroupInfo;
import com.soltevo.oracle.asm.ASMDiskInfo;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class ASMDiskGroupDiscoveryStep extends OneToManyDiscoveryStep<ASMDiskGroup, ASMDisk> {

    @LazilyAutowired
    private LocalASMInstance localASMInstance;

    /**
     * Only the disk group name taken from the path is checked against the instance; the rest of
     * the path plays no part in the answer.
     */
    public boolean exists(DefiniteIdentifier<ASMDiskGroup> identifier, DiscoverySession discoverySession) {
        ASMFile asmDiskGroupFile = new ASMFile(identifier.getString());
        String asmDiskGroupName = asmDiskGroupFile.getDiskGroupName();
        return localASMInstance.queryDiskGroup(asmDiskGroupName) != null;
    }

    @Override
    protected Map<DefiniteIdentifier<ASMDiskGroup>, Set<IndefiniteIdentifier<ASMDisk>>> map(final Set<DefiniteIdentifier<ASMDiskGroup>> identifiers) {
        Map<DefiniteIdentifier<ASMDiskGroup>, Set<IndefiniteIdentifier<ASMDisk>>> map = new HashMap<DefiniteIdentifier<ASMDiskGroup>, Set<IndefiniteIdentifier<ASMDisk>>>();
        for (DefiniteIdentifier<ASMDiskGroup> identifier : identifiers) {
            String asmDiskGroupAbsolutePath = identifier.getString();
            ASMFile asmDiskGroupFile = new ASMFile(asmDiskGroupAbsolutePath);
            String asmDiskGroupName = asmDiskGroupFile.getDiskGroupName();

            ASMDiskGroupInfo asmDiskGroupInfo = localASMInstance.queryDiskGroup(asmDiskGroupName);
            // Groups unknown to the instance get no entry, so the result can hold fewer keys than
            // the input set.
            if (asmDiskGroupInfo != null) {
                List<ASMDiskInfo> asmDiskInfos = localASMInstance.queryDisks(asmDiskGroupInfo);
                // The anonymous transformer may declare DefiniteIdentifier as its return type
                // because it is a subtype of IndefiniteIdentifier. That makes each member disk a
                // definite reference rather than a set of candidate classes.
                map.put(identifier, CollectionUtils.transform(asmDiskInfos, new HashSet<IndefiniteIdentifier<ASMDisk>>(), new Transformer<ASMDiskInfo, IndefiniteIdentifier<ASMDisk>>() {
                    public DefiniteIdentifier<ASMDisk> transform(ASMDiskInfo asmDiskInfo) {
                        // A compound index of 16777216 becomes the identifier string "16777216",
                        // matching what the disk step expects.
                        return new DefiniteIdentifier<ASMDisk>(Long.toString(asmDiskInfo.getCompoundIndex()), ASMDisk.class);
                    }
                }));
            }

        }
        return map;
    }

    @Override
    protected ASMDiskGroup construct(final DefiniteIdentifier<ASMDiskGroup> identifier, final Set<ASMDisk> asmDisks) {
        String asmDiskGroupName = new ASMFile(identifier.getString()).getDiskGroupName();
        // The group is queried a second time; if it disappeared after map, queryDiskGroup returns
        // null and getGroupNumber throws.
        ASMDiskGroupInfo asmDiskGroupInfo = localASMInstance.queryDiskGroup(asmDiskGroupName);
        return new ASMDiskGroup(asmDiskGroupName, asmDiskGroupInfo.getGroupNumber(), asmDisks);
    }

    public Class<ASMDiskGroup> getDiscoverableClass() {
        return ASMDiskGroup.class;
    }

}
