package com.soltevo.snapfile.model;

/**
 * A {@code FilerSideFileSystem} marks a {@link FileSystem} that resides on a {@link StorageSystem}.
 */
public interface FilerSideFileSystem
{
}
