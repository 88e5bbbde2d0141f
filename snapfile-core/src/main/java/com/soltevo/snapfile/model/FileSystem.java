package com.soltevo.snapfile.model;

/**
 * A {@code FileSystem} is a namespace for {@link FileSystemFile}s and the underlying
 * {@link FileSystemStore}.
 *
 * A primary principle of the data model of {@code SnapFile} is that each {@link FileSystemFile}
 * corresponds to exactly one {@link FileSystem}, which corresponds to exactly one {@link FileSystemStore}.
 * However, it is possible for one {@link FileSystemStore} to be accessible through multiple
 * {@link FileSystem}s, or one logical {@link FileSystem} to be mounted at multiple physical locations.
 */
public interface FileSystem extends StorageComponent
{
	/**
	 * Return the {@link FileSystemStore} underlying this {@link FileSystem}.
	 * @return the {@link FileSystemStore} underlying this {@link FileSystem}.
	 */
	public FileSystemStore getFileSystemStore();

	/**
	 * Return whether this {@link FileSystem} requires crash consistent snapshots.
	 * @return  whether this {@link FileSystem} requires crash consistent snapshots
	 */
	public boolean requiresCrashConsistentSnapshot();

	/**
	 * Return whether single files of this {@link FileSystem} can be restored from a snapshot by SnapDrive.
	 * @return whether single file snap restore is supported
	 */
	public default boolean supportsSingleFileSnapRestore()
	{
		// With the default false, a full file restore falls back to copying from connected storage
		// instead of a storage-side restore.
		return false;
	}

	/**
	 * Return whether parts of files of this {@link FileSystem} can be restored from a snapshot by SnapDrive.
	 * @return whether partial file snap restore is supported
	 */
	public default boolean supportsPartialFileSnapRestore()
	{
		// With the default false, no partial-scope restore step can be built for files on this
		// file system.
		return false;
	}
}
