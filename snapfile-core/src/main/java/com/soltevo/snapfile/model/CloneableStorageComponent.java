/*
 * Lets a storage component report and record whether it is a clone as a CloneState value.
 */
package com.soltevo.snapfile.model;

public interface CloneableStorageComponent
{
	public CloneState getCloneState();

	public void setCloneState(CloneState cloneState);
}
