/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The physical layout of a file, extent by extent in file order. Two maps are equal when the file occupies the same
 * bytes of the same disks.
 */
public class ASMFileExtentMap {

    private final List<ASMExtent> asmExtents;

    ASMFileExtentMap(List<ASMExtent> asmExtents) {
        this.asmExtents = Collections.unmodifiableList(new ArrayList<ASMExtent>(asmExtents));
    }

    public Iterable<ASMExtent> getASMExtents() {
        return asmExtents;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ASMFileExtentMap && asmExtents.equals(((ASMFileExtentMap) obj).asmExtents);
    }

    @Override
    public int hashCode() {
        return asmExtents.hashCode();
    }

    @Override
    public String toString() {
        return asmExtents.toString();
    }
}
