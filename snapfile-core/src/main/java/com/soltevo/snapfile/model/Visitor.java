package com.soltevo.snapfile.model;

/**
 * Implementors of this class make it easy to walk StorageComponents returned
 * during discovery, so as to have common operations without implementing
 * similar code multiple times.  Implementors of Visitor should implement those
 * visit methods that it is interested in, then pass in those Visitors to
 * all of the StorageComponents to be walked.
 *
 * @see StorageComponent
 */
public interface Visitor {

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param fileSystemFile the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitFileSystemFile(FileSystemFile fileSystemFile);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param hostMountedFileSystemFile the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitHostMountedFileSystemFile(HostMountedFileSystemFile hostMountedFileSystemFile);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param fileSystem the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitFileSystem(FileSystem fileSystem);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param hostMountedFileSystem the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitHostMountedFileSystem(HostMountedFileSystem hostMountedFileSystem);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param hostVolumeGroup the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitHostVolumeGroup(HostVolumeGroup hostVolumeGroup);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param baseDevice the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitBaseDevice(BaseDevice baseDevice);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param nfsExport the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitNFSExport(NFSExport nfsExport);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param file the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitWAFLFile(WAFLFile file);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param volume the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitVolume(Volume volume);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param storageSystem the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitStorageSystem(StorageSystem storageSystem);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param hostVolume the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitHostVolume(HostVolume hostVolume);

    /**
     * Visits a StorageComponent.
     *
     * This method will be called every time when the implementor of Visitor is
     * passed into the discovered StorageComponents.
     *
     * @param lun the instance of the class from which this method was called
     * @return true to visit the StorageComponent next, false to halt visiting
     */
    public boolean visitLUN(LUN lun);
}
