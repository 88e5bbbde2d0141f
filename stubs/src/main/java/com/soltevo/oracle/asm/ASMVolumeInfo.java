/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

/**
 * An ADVM volume of a disk group. The stand-in has no ADVM, so it never reports one.
 */
public class ASMVolumeInfo {

    private final String name;
    private final String mountPath;

    ASMVolumeInfo(String name, String mountPath) {
        this.name = name;
        this.mountPath = mountPath;
    }

    public String getName() {
        return name;
    }

    public String getMountPath() {
        return mountPath;
    }
}
