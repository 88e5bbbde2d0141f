package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import java.io.File;

/**
 * A {@code HostMountedFileSystem} is a {@link com.soltevo.snapfile.model.FileSystem} on the local host
 * that has a mount point.
 *
 * On UNIX platforms, the name of a mount point is a {@link java.io.File} (e.g., "/vol/vol0") and the
 * name of a file within a {@link com.soltevo.snapfile.model.FileSystem} is the {@link java.io.File}
 * that appears to represent it (e.g., "/vol/vol0/home/user/foo.txt" in the host's namespace).
 * On Windows, on the other hand, {@link java.io.File}s do not appear to represent files within
 * {@link com.soltevo.snapfile.model.FileSystem}s (instead, the path within the
 * {@link com.soltevo.snapfile.model.FileSystem} is analogous to the UNIX pathname (e.g.,
 * "C:\foo\bar.txt" is a Windows pathname whereas "F:\foo\bar.txt" is a UNIX pathname.
 *
 * Rather than try and force Windows to fit a model designed to support UNIX pathnames, we stick
 * with "pretending" that all host-mounted {@link com.soltevo.snapfile.model.FileSystem}s are named
 * with *UNIX* pathnames.
 */
public abstract class HostMountedFileSystem extends FileStorageComponent implements FileSystem, SnapDriveOperable
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public HostMountedFileSystem(File mountpoint)
	{
		// The mount point is held as this component's file, which getMountpoint returns.
		super(mountpoint);
	}

	public File getMountpoint()
	{
		return getFile();
	}

	///////////////////////////////////////////////////////////////////////////
	//                               Visitable                               //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void accept(Visitor visitor)
	{
		// A false return from the visitor stops the walk before the file system's store.
		if (visitor.visitHostMountedFileSystem(this))
		{
			getFileSystemStore().accept(visitor);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                     Derived: SnapDriveOperable                        //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public StorageComponentType getType()
	{
		// Every subclass reports the file-system type.
		return StorageComponentType.FILE_SYSTEM;
	}

	///////////////////////////////////////////////////////////////////////////
	//                     Derived: FileStorageComponent                     //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public String getRelativeIdentifier()
	{
		// As for devices, the relative identifier of a file system is its absolute identifier.
		return getAbsoluteIdentifier();
	}

	///////////////////////////////////////////////////////////////////////////
	//                             Abstract Methods                          //
	///////////////////////////////////////////////////////////////////////////

	public abstract boolean isNFS();


	///////////////////////////////////////////////////////////////////////////
	//                               SingleFileSnapRestoreer                 //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean supportsSingleFileSnapRestore()
	{
		// Single-file snap restore is offered only for NFS mounts; each subclass decides through
		// isNFS.
		return isNFS();
	}

	///////////////////////////////////////////////////////////////////////////
	//                               PartialFileSnapRestoreer                //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean supportsPartialFileSnapRestore()
	{
		// Partial-file snap restore follows the same NFS rule as single-file restore.
		return isNFS();
	}
}
