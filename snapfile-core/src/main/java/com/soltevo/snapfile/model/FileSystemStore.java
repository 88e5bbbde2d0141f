package com.soltevo.snapfile.model;

/**
 * A {@code FileSystemStore} is the underlying data store of a {@link FileSystem}.
 *
 * A {@link FileSystem} responds to access requests of a client by accessing a {@link FileSystemStore}.
 */
public interface FileSystemStore extends StorageComponent
{
}
