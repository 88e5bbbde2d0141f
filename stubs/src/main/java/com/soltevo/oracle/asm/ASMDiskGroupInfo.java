/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

/**
 * A disk group as the instance sees it (like a row of V$ASM_DISKGROUP): the group number is 0 while it is not
 * mounted.
 */
public class ASMDiskGroupInfo {

    private final String name;
    private final long groupNumber;

    ASMDiskGroupInfo(String name, long groupNumber) {
        this.name = name;
        this.groupNumber = groupNumber;
    }

    public String getName() {
        return name;
    }

    public long getGroupNumber() {
        return groupNumber;
    }

    @Override
    public String toString() {
        return name + " (group " + groupNumber + (groupNumber == 0 ? ", dismounted)" : ", mounted)");
    }
}
