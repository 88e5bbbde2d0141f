/*
 * Restore step for full scope, run through a parameterless execute.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;

public interface FullRestoreStep<T extends StorageComponent, U> extends RestoreStep<T, U> {
	
	public void execute();
	
}
