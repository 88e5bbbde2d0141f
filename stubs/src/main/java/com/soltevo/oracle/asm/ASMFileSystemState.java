/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.util.Map;

/**
 * The names (files, directories and disk-group roots) of every disk group mounted when it was queried.
 */
public class ASMFileSystemState {

    private final Map<String, ASMDiskGroupInfo> diskGroups;
    private final Map<ASMFile, ASMFileInfo> names;

    ASMFileSystemState(Map<String, ASMDiskGroupInfo> diskGroups, Map<ASMFile, ASMFileInfo> names) {
        this.diskGroups = diskGroups;
        this.names = names;
    }

    /** @return whether the file, directory or disk-group root exists */
    public boolean exists(ASMFile asmFile) {
        return names.containsKey(asmFile);
    }

    /** @return the file's (or directory's) information, null if it does not exist */
    public ASMFileInfo getASMFileInfo(ASMFile asmFile) {
        return names.get(asmFile);
    }

    /** @return the mounted disk group that holds the path, null if none */
    public ASMDiskGroupInfo getASMDiskGroupInfo(ASMFile asmFile) {
        return diskGroups.get(asmFile.getDiskGroupName());
    }
}
