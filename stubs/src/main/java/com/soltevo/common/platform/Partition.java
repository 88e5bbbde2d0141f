/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

/**
 * An entry of a partition table: its number (as the operating system numbers partitions), and its start and
 * length in bytes.
 */
public class Partition {

    private final int number;
    private final long start;
    private final long length;

    public Partition(int number, long start, long length) {
        this.number = number;
        this.start = start;
        this.length = length;
    }

    public int getNumber() {
        return number;
    }

    /**
     * @return the byte offset of the partition from the start of its disk
     */
    public long getStart() {
        return start;
    }

    public long getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "partition " + number + " at byte " + start + ", " + length + " bytes";
    }
}
