/*
 * Models the file system held inside an ASM disk group as a one-to-one layer over that group. The
 * file system identifier string is the disk group path, so exists asks the discovery session about
 * the group with the same string. map points each file system at that group. construct queries
 * nothing and only wraps the group it is given.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class ASMFileSystemDiscoveryStep extends OneToOneDiscoveryStep<ASMFileSystem, ASMDiskGroup> {

    /** {@inheritDoc} */
    public Class<ASMFileSystem> getDiscoverableClass() {
        return ASMFileSystem.class;
    }

    /**
     * ASMFileSystems are uniquely identified by the name of the ASMDiskGroup
     * 
     * {@inheritDoc}
     */
    public boolean exists(final DefiniteIdentifier<ASMFileSystem> identifier, final DiscoverySession discoverySession) {
        // The string is reused unchanged as an ASMDiskGroup identifier, so the answer is whatever
        // the session reports for that group.
        return discoverySession.exists(new DefiniteIdentifier<ASMDiskGroup>(identifier.getString(), ASMDiskGroup.class));
    }

    @Override
    protected ASMFileSystem construct(DefiniteIdentifier<ASMFileSystem> identifier, ASMDiskGroup asmDiskGroup, DiscoverySession discoverySession) {
        return new ASMFileSystem(asmDiskGroup);
    }

    /**
     * The corresponding {@link ASMDiskGroup} is the same as the identifier string.
     * 
     * {@inheritDoc}
     */
    @Override
    protected Map<DefiniteIdentifier<ASMFileSystem>, IndefiniteIdentifier<ASMDiskGroup>> map(final Set<DefiniteIdentifier<ASMFileSystem>> identifiers, final DiscoverySession discoverySession) {
        Map<DefiniteIdentifier<ASMFileSystem>, IndefiniteIdentifier<ASMDiskGroup>> map = new HashMap<DefiniteIdentifier<ASMFileSystem>, IndefiniteIdentifier<ASMDiskGroup>>();
        for (DefiniteIdentifier<ASMFileSystem> identifier : identifiers) {
            // Unlike exists, map rebuilds the path through ASMFile.getAbsolutePath, so the group
            // key takes the form ASMFile produces rather than the raw string.
            ASMFile diskgroupFile = new ASMFile(identifier.getString());
            // Every identifier gets an entry, because no existence check filters the input in this
            // step.
            map.put(identifier, new DefiniteIdentifier<ASMDiskGroup>(diskgroupFile.getAbsolutePath(), ASMDiskGroup.class));
        }
        return map;
    }
}
