/*
 * Collects the extent maps of ASM files under one storage component and exposes them as a single
 * ExtentList. getExtents joins the extents of every map in the order they were added.
 * getExtentsForASMDisk keeps only the extents whose disk number matches a given disk and wraps
 * them in a SimpleExtentList for that disk. cloneWithNewStorageComponent lets the same set of maps
 * be re-labelled for another component, for example a disk group's list handed on toward its
 * disks.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.oracle.asm.ASMExtent;
import com.soltevo.oracle.asm.ASMFileExtentMap;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.Extent;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.SimpleExtentList;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.LinkedList;
import java.util.List;

class ASMFileSystemExtentMapAdapter<T extends StorageComponent> implements ExtentList<T> {

    /**
     * Filled only through add; every query walks these maps again, so maps added later show up in
     * later results.
     */
    private List<ASMFileExtentMap> asmFileExtentMaps;
    private T storageComponent;

    public ASMFileSystemExtentMapAdapter(T storageComponent) {
        super();
        this.storageComponent = storageComponent;
        this.asmFileExtentMaps = new LinkedList<ASMFileExtentMap>();
    }

    public void add(ASMFileExtentMap asmFileExtentMap) {
        this.asmFileExtentMaps.add(asmFileExtentMap);
    }

    @Override
    public List<Extent<T>> getExtents() {
        List<Extent<T>> result = new LinkedList<Extent<T>>();
        for (ASMFileExtentMap asmFileExtentMap : asmFileExtentMaps) {
            for (ASMExtent asmExtent : asmFileExtentMap.getASMExtents()) {
                // Extents keep map order first, then each map's own order, with no merging or
                // sorting.
                result.add(new ASMExtentAdapter(asmExtent));
            }
        }
        return result;
    }

    public ExtentList<ASMDisk> getExtentsForASMDisk(ASMDisk asmDisk) {
        SimpleExtentList<ASMDisk> extentListForASMDisk = new SimpleExtentList<ASMDisk>(asmDisk);
        for (ASMFileExtentMap asmFileExtentMap : asmFileExtentMaps) {
            for (ASMExtent asmExtent : asmFileExtentMap.getASMExtents()) {
                // Example: for a disk with number 3, extents on disks 1, 3 and 3 yield a list
                // holding the two disk-3 extents; a disk with no matching extents gets an empty
                // list.
                if (asmExtent.getDiskNumber() == asmDisk.getDiskNumber()) {
                    extentListForASMDisk.addExtent(new ASMExtentAdapter(asmExtent));
                }
            }
        }
        return extentListForASMDisk;
    }

    @Override
    public T getStorageComponent() {
        return storageComponent;
    }

    public <S extends StorageComponent> ASMFileSystemExtentMapAdapter<S> cloneWithNewStorageComponent(S storageComponent) {
        ASMFileSystemExtentMapAdapter<S> clone = new ASMFileSystemExtentMapAdapter<S>(storageComponent);
        // The clone gets its own list but holds references to the same ASMFileExtentMap objects,
        // so the maps themselves are shared between the two adapters.
        clone.asmFileExtentMaps.addAll(this.asmFileExtentMaps);
        return clone;
    }

    @Override
    public ExtentList coalesceExtents() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTotalByteCount() {
        throw new UnsupportedOperationException();
    }
}
