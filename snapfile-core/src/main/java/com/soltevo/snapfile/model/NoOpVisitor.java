/*
 * A visitor whose every visit method returns true, so each `accept` passes the walk on to all
 * diskward components. Subclasses override only the node types they care about, and return false
 * to prune the walk below that node. `visit` starts a walk by calling `accept` on the given
 * object, and that object then calls back into the matching visit method. This class keeps no
 * record of visited components, so any suppression of repeats must come from a subclass.
 */
package com.soltevo.snapfile.model;

import java.util.Collection;

/** A visitor that does nothing, and never prunes branches.  Just a convenience for specializing.
 * 
 * */
public class NoOpVisitor implements Visitor {

    public boolean visitFileSystemFile(FileSystemFile fileSystem) {
        // True lets the visited component pass the walk on further; an override returning false
        // stops descent at this node only.
        return true;
    }

    public boolean visitHostMountedFileSystemFile(HostMountedFileSystemFile hostMountedFileSystemFile) {
        return true;
    }


    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitBaseDevice(com.soltevo.snapfile.model.BaseDevice)
     */
    public boolean visitBaseDevice(BaseDevice baseDevice) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitHostMountedFileSystem(com.soltevo.snapfile.model.HostMountedFileSystem)
     */
    public boolean visitHostMountedFileSystem(HostMountedFileSystem hostMountedFileSystem) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitVolume(com.soltevo.snapfile.model.Volume)
     */
    public boolean visitVolume(Volume volume) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitNFSExport(com.soltevo.snapfile.model.NFSExport)
     */
    public boolean visitNFSExport(NFSExport nfsExport) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitStorageSystem(com.soltevo.snapfile.model.StorageSystem)
     */
    public boolean visitStorageSystem(StorageSystem storageSystem) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitWAFLFile(com.soltevo.snapfile.model.WAFLFile)
     */
    public boolean visitWAFLFile(WAFLFile file) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitFileSystem(com.soltevo.snapfile.model.FileSystem)
     */
    public boolean visitFileSystem(FileSystem fileSystem) {
        return true;
    }

    /**
     * `HostVolumeGroup.accept` uses this result to decide whether its base devices are visited.
     */
    public boolean visitHostVolumeGroup(HostVolumeGroup hostVolumeGroup) {
        return true;
    }

    public boolean visitHostVolume(HostVolume hostVolume) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.Visitor#visitLUN(com.soltevo.snapfile.model.LUN)
     */
    public boolean visitLUN(LUN lun) {
        // `LUN.accept` reaches the LUN's volume only when this returns true.
        return true;
    }


    public void visit(Visitable visitable) {
        // Control passes to the visitable's `accept`, which chooses the visit method and the order
        // of descent.
        visitable.accept(this);
    }

    public void visit(Collection<? extends Visitable> visitables) {
        // Each item starts its own walk in the collection's iteration order; the walks share
        // nothing but this visitor's state.
        for (Visitable visitable: visitables) {
            visit(visitable);
        }
    }

}
