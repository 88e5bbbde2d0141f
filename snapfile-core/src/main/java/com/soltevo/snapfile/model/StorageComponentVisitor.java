/*
 * Every type-specific visit method funnels into the single hook visitStorageComponent, so a
 * subclass can act on all component kinds by overriding one method. The visit helpers start a walk
 * by calling accept, which dispatches back to the matching visit method. The boolean returned
 * decides whether the walk moves diskward.
 */
package com.soltevo.snapfile.model;

import java.util.Collection;

public class StorageComponentVisitor implements Visitor {

    @Override
    public boolean visitFileSystemFile(FileSystemFile fileSystem) {
        return visitStorageComponent(fileSystem);
    }

    @Override
    public boolean visitHostMountedFileSystemFile(HostMountedFileSystemFile hostMountedFileSystemFile) {
        return visitStorageComponent(hostMountedFileSystemFile);
    }

    @Override
    public boolean visitBaseDevice(BaseDevice baseDevice) {
        return visitStorageComponent(baseDevice);
    }

    @Override
    public boolean visitFileSystem(FileSystem fileSystem) {
        return visitStorageComponent(fileSystem);
    }

    @Override
    public boolean visitHostMountedFileSystem(HostMountedFileSystem hostMountedFileSystem) {
        return visitStorageComponent(hostMountedFileSystem);
    }

    @Override
    public boolean visitHostVolume(HostVolume hostVolume) {
        return visitStorageComponent(hostVolume);
    }

    @Override
    public boolean visitHostVolumeGroup(HostVolumeGroup hostVolumeGroup) {
        return visitStorageComponent(hostVolumeGroup);
    }

    @Override
    public boolean visitLUN(LUN lun) {
        return visitStorageComponent(lun);
    }

    @Override
    public boolean visitNFSExport(NFSExport nfsExport) {
        return visitStorageComponent(nfsExport);
    }

    @Override
    public boolean visitStorageSystem(StorageSystem storageSystem) {
        return visitStorageComponent(storageSystem);
    }


    @Override
    public boolean visitVolume(Volume volume) {
        return visitStorageComponent(volume);
    }

    @Override
    public boolean visitWAFLFile(WAFLFile file) {
        return visitStorageComponent(file);
    }

    /**
     * Returning false stops each walk at its first component: a WAFLFile's accept gets false from
     * visitWAFLFile and never reaches its Volume. Return true to continue through the Volume to
     * its StorageSystem.
     */
    protected boolean visitStorageComponent(StorageComponent storageComponent) {
        return false;
    }

    public void visit(Visitable visitable) {
        visitable.accept(this);
    }

    /**
     * Each element is walked on its own, so a component shared by several elements is visited once
     * per element that reaches it.
     */
    public void visit(Collection<? extends Visitable> visitables) {
        for (Visitable visitable : visitables) {
            visit(visitable);
        }
    }
}
