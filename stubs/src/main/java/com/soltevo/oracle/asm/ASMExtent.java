/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

/**
 * One extent of a file: the bytes of one allocation unit of a disk that hold file data. The first byte is an offset
 * inside the ASM disk; the disk number is the one of the compound index.
 */
public class ASMExtent {

    private final long diskNumber;
    private final long firstByte;
    private final long byteCount;

    ASMExtent(long diskNumber, long firstByte, long byteCount) {
        this.diskNumber = diskNumber;
        this.firstByte = firstByte;
        this.byteCount = byteCount;
    }

    public long getDiskNumber() {
        return diskNumber;
    }

    public long getFirstByte() {
        return firstByte;
    }

    public long getByteCount() {
        return byteCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ASMExtent)) {
            return false;
        }
        ASMExtent other = (ASMExtent) obj;
        return diskNumber == other.diskNumber && firstByte == other.firstByte && byteCount == other.byteCount;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(diskNumber) * 31 * 31 + Long.hashCode(firstByte) * 31 + Long.hashCode(byteCount);
    }

    @Override
    public String toString() {
        return "disk " + diskNumber + " bytes " + firstByte + "+" + byteCount;
    }
}
