/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

/**
 * A disk of a disk group (like a row of V$ASM_DISK).
 */
public class ASMDiskInfo {

    private final long groupNumber;
    private final long diskNumber;
    private final String name;
    private final String path;

    ASMDiskInfo(long groupNumber, long diskNumber, String name, String path) {
        this.groupNumber = groupNumber;
        this.diskNumber = diskNumber;
        this.name = name;
        this.path = path;
    }

    /** @return group number &lt;&lt; 24 | disk number, as V$ASM_DISK.COMPOUND_INDEX */
    public long getCompoundIndex() {
        return (groupNumber << 24) | diskNumber;
    }

    public String getName() {
        return name;
    }

    /** @return the disk's path: a file or device path, or {@code ORCL:<label>} for an ASMLib disk */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return name + " (" + getCompoundIndex() + ", " + path + ")";
    }
}
