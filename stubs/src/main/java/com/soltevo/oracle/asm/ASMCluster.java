/*
 * Stand-in for the ASM cluster (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.util.HashSet;
import java.util.Set;

/**
 * The ASM instances of the cluster. The stand-in's cluster is this one machine: its only instance is the local one.
 */
public class ASMCluster {

    private final LocalASMInstance localASMInstance;

    public ASMCluster() {
        this(new LocalASMInstance());
    }

    public ASMCluster(LocalASMInstance localASMInstance) {
        this.localASMInstance = localASMInstance;
    }

    public LocalASMInstance getLocalASMInstance() {
        return localASMInstance;
    }

    /** @return a new, modifiable set of the instances that have the disk group mounted */
    public Set<ASMInstance> getASMInstancesOnWhichDiskGroupIsMounted(String diskGroupName) {
        Set<ASMInstance> instances = new HashSet<ASMInstance>();
        ASMDiskGroupInfo info = localASMInstance.queryDiskGroup(diskGroupName);
        if (info != null && info.getGroupNumber() != 0) {
            instances.add(localASMInstance);
        }
        return instances;
    }
}
