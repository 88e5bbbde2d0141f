/*
 * Models a host-mounted file system that sits directly on a Device, which serves both as its store
 * and as the single component below it in the diskward view. It never asks for crash-consistent
 * snapshots. Equality adds the device to the parent's mount-point comparison, so the same mount
 * point over another device is a different file system.
 */
package com.soltevo.snapfile.model;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An {@code HostSideFileSystem} is a {@link HostMountedFileSystem} backed by a directly connected {@code Device}.
 */
public class HostSideFileSystem extends HostMountedFileSystem
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private Device device;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public HostSideFileSystem(File mountpoint, Device device)
	{
		super(mountpoint);
		// The device is stored as given; HostMountedFileSystem.accept calls accept on it through
		// getFileSystemStore, so visiting needs it non-null.
		this.device = device;
	}

	///////////////////////////////////////////////////////////////////////////
	//                              HostMountedFileSystem                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public Device getFileSystemStore()
	{
		return device;
	}

	@Override
	public Set<? extends StorageComponent> getDiskwardComponents()
	{
		return Collections.singleton(device);
	}

	@Override
	public boolean isNFS()
	{
		// HostMountedFileSystem answers both restore-support checks with isNFS, so false here
		// turns off single-file and partial-file snap restore.
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	//                               FileSystem                              //
	///////////////////////////////////////////////////////////////////////////

	public boolean requiresCrashConsistentSnapshot()
	{
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	//                            Standard Object Methods                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode()
	{
		// Combines the device with the parent's mount-point File, the same two things equals
		// compares.
		return new HashCodeBuilder().
				append(device).
				appendSuper(super.hashCode()).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof HostSideFileSystem))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		HostSideFileSystem that = (HostSideFileSystem) obj;
		return new EqualsBuilder().
				appendSuper(super.equals(obj)).
				append(this.device, that.device).
				isEquals();
	}
}
