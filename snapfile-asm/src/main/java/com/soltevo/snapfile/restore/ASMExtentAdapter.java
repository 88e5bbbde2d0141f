/*
 * Presents an ASM extent as a snapfile Extent by passing the first byte, byte count and text form
 * straight through to the wrapped ASMExtent.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.oracle.asm.ASMExtent;
import com.soltevo.snapfile.model.Extent;

class ASMExtentAdapter implements Extent {

    /**
     * All calls are answered from this object, so each adapter reflects its ASM extent.
     */
    private ASMExtent asmExtent;

    public ASMExtentAdapter(ASMExtent asmExtent) {
        super();
        this.asmExtent = asmExtent;
    }

    @Override
    public long getFirstByte() {
        return asmExtent.getFirstByte();
    }

    @Override
    public long getByteCount() {
        return asmExtent.getByteCount();
    }

    @Override
    public String toString() {
        return asmExtent.toString();
    }
}
