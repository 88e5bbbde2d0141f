package com.soltevo.snapfile.model;

public class SimpleExtent<T extends StorageComponent> implements Extent<T> {
    private long firstByte;
    private long byteCount;
    
    public SimpleExtent(long firstByte, long byteCount) {
        this.firstByte = firstByte;
        this.byteCount = byteCount;
    }
    
    public long getFirstByte() {
        return firstByte;
    }
    
    public long getByteCount() {
        return byteCount;
    }
    
    long getLastByte() {
        // The last byte is inclusive. For example, first byte 100 with count 50 gives 149; a count
        // of 0 gives 99.
        return firstByte + byteCount - 1;
    }
    
    /**
     * Mutates the count in place; only extents made during coalescing are grown.
     */
    void grow(long bytes) {
        byteCount += bytes;
    }

    @Override
    public boolean equals(Object obj) {
       if (!(obj instanceof SimpleExtent)) {
           return false;
       }
       SimpleExtent<?> other = (SimpleExtent<?>) obj;
       return (firstByte == other.firstByte) && (byteCount == other.byteCount);
    }
    
    @Override
    public int hashCode() {
        // ORs the two longs and keeps the low 32 bits, so equal extents always hash alike.
        return (int) (firstByte | byteCount);
    }

}
