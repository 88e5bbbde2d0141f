/*
 * Carries failures from the native Windows adapter and classifies them by searching the message
 * text for fixed error phrases. The disconnect loop uses the mount point check to tell a missing
 * mount point from other failures.
 */
package com.soltevo.snapfile.snapdrive.legacy.windows;

import com.soltevo.snapfile.snapdrive.SnapDriveExecutionException;

class SnapDriveWindowsExecutionException extends SnapDriveExecutionException
{
	/**
	 * Two phrasings are kept so either form of the snapshot-missing text is recognised.
	 */
	private static final String SNAPSHOT_NOT_FOUND_V5 = "The snapshot specified for this virtual disk does not exist";
	private static final String SNAPSHOT_NOT_FOUND_V6 = "The target LUN in Snapshot copy is inconsistent or does not exist and cannot be deleted";
	private static final String MOUNTPOINT_NOT_FOUND = "The LUN may not be connected, because its mount point cannot be found";

	protected SnapDriveWindowsExecutionException()
	{
		super();
	}

	protected SnapDriveWindowsExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	protected SnapDriveWindowsExecutionException(String message)
	{
		super(message);
	}

	protected SnapDriveWindowsExecutionException(Throwable cause)
	{
		super(cause);
	}

	public boolean isMountpointNotFoundError()
	{
		// Relies on getMessage, so an instance built without a message throws NullPointerException
		// here.
		return getMessage().contains(MOUNTPOINT_NOT_FOUND);
	}
	
	@Override
	public boolean isSnapshotNotFoundError()
	{
		return getMessage().contains(SNAPSHOT_NOT_FOUND_V5) || getMessage().contains(SNAPSHOT_NOT_FOUND_V6);
	}
}
