package com.soltevo.snapfile.model;

/**
 * A {@code FileSystemFile} is a file within a {@link FileSystem}.
 */
public interface FileSystemFile<T extends FileSystem> extends StorageComponent
{
	/**
	 * Return the {@link FileSystem} in which this {@link FileSystemFile} exists.
	 * @return the {@link FileSystem} in which this {@link FileSystemFile} exists
	 */
	public T getFileSystem();

	/**
	 * Return the path of this {@link FileSystemFile} within its {@link FileSystem}.
	 * @return the path of this {@link FileSystemFile} within its {@link FileSystem}
	 */
	public String getPathWithinFileSystem();
}
