/*
 * Holds the extents of one storage component in increasing first-byte order. `addExtent` keeps
 * that order by inserting at the binary-search position and rejecting any overlap with a
 * neighbour. `coalesceExtents` builds a separate list in which runs of touching extents are
 * merged, and `getTotalByteCount` sums the byte counts. The second constructor adopts the caller's
 * list as is, so `addExtent`'s search and neighbour checks assume that list is already sorted and
 * free of overlaps.
 */
package com.soltevo.snapfile.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class SimpleExtentList<T extends StorageComponent> implements ExtentList<T> {
    private T storageComponent;
    private List<Extent<T>> extents;
    
    public SimpleExtentList(T storageComponent) {
        this.storageComponent = storageComponent;
        extents = new LinkedList<Extent<T>>();
    }    
    
    public SimpleExtentList(T storageComponent, List<Extent<T>> extents) {
        this.storageComponent = storageComponent;
        this.extents = extents;
    }


    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.ExtentList#getStorageComponent()
     */
    public T getStorageComponent() {
        return storageComponent;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.ExtentList#getExtents()
     */
    public List<Extent<T>> getExtents() {
        return extents;
    }
    
    /**
     * Orders by first byte only; byte counts do not affect the order.
     */
    static final Comparator<Extent<?>> EXTENT_COMPARATOR = new Comparator<Extent<?>>() {
        public int compare(Extent<?> e1, Extent<?> e2) {
            return e1.getFirstByte() < e2.getFirstByte() ? -1 : (e1.getFirstByte() > e2.getFirstByte() ? 1 : 0);
        }
    };
    
    public void addExtent(Extent<T> extent) {
        // A hit means an extent with the same first byte is already present, which always counts
        // as an overlap.
        int index = Collections.binarySearch(extents, extent, EXTENT_COMPARATOR);
        if (index >= 0) {
            throw new IllegalArgumentException("Extent overlaps with one already in list");
        }
        // Decodes the negative search result. For example, with extents starting at 0 and 100,
        // adding one at 50 returns -2, giving insertion point 1.
        int insertionPoint = -index - 1;
        if (insertionPoint - 1 >= 0) {
            Extent<T> previousExtent = extents.get(insertionPoint - 1);
            // The predecessor's end is exclusive, so touching is allowed. An extent at 0 with
            // count 50 ends at 50, and a new extent starting at 50 is accepted, but one starting
            // at 49 is rejected.
            if (previousExtent.getFirstByte() + previousExtent.getByteCount() > extent.getFirstByte()) {
                throw new IllegalArgumentException("Extent overlaps with one already in list");
            }
        } 
        if (insertionPoint < extents.size()) {
            Extent<T> nextExtent = extents.get(insertionPoint);
            // The same rule as above, applied to the successor: the new extent's exclusive end may
            // equal, but not pass, the next extent's first byte.
            if (extent.getFirstByte() + extent.getByteCount() > nextExtent.getFirstByte()) {
                throw new IllegalArgumentException("Extent overlaps with one already in list");
            }
        }
        
        extents.add(insertionPoint, extent);
    }
    
    public ExtentList<T> coalesceExtents() {
        SimpleExtentList<T> coalescedExtentList = new SimpleExtentList<T>(storageComponent);
        if (extents.isEmpty()) {
            return coalescedExtentList;
        }
        Extent<T> firstNonCoalescedExtent = extents.get(0);
        // Copies the first extent rather than adding it, so the later `grow` calls never change
        // extents in this list.
        SimpleExtent<T> firstCoalescedExtent = new SimpleExtent<T>(firstNonCoalescedExtent.getFirstByte(), firstNonCoalescedExtent.getByteCount());
        coalescedExtentList.addExtent(firstCoalescedExtent);
        SimpleExtent<T> currentCoalescedExtent = firstCoalescedExtent;
        for (Extent<T> currentNonCoalescedExtent: extents.subList(1, extents.size())) {
            // Extents merge only when exactly adjacent. For example, [0..99] followed by an extent
            // at 100 with count 100 grows into one extent of 200 bytes, while a gap of even one
            // byte starts a new extent.
            if (currentNonCoalescedExtent.getFirstByte() == currentCoalescedExtent.getLastByte() + 1) {
                currentCoalescedExtent.grow(currentNonCoalescedExtent.getByteCount());
            } else {
                // Checks that the input is ordered, since coalescing compares each extent only
                // with the one before it.
                Assert.isTrue(currentNonCoalescedExtent.getFirstByte() > currentCoalescedExtent.getFirstByte(), "Extents must always be sorted in increasing order");
                currentCoalescedExtent = new SimpleExtent<T>(currentNonCoalescedExtent.getFirstByte(), currentNonCoalescedExtent.getByteCount());
                coalescedExtentList.addExtent(currentCoalescedExtent);
            }
        }
        return coalescedExtentList;
    }
    
    /**
     * Sums the recorded counts; with overlaps rejected on insert, this equals the number of bytes
     * covered.
     */
    public long getTotalByteCount() {
        long totalByteCount = 0;
        for (Extent<T> extent: extents) {
            totalByteCount += extent.getByteCount();
        }
        return totalByteCount;
    }

}
