package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.StorageComponent;

/**
 * A restore step for a storage component of type <T> that supports partial restores of a list of extents.
 * 
 * @param <T>
 *            The storage component for which this restore step restores.
 * @param <U>
 *            The type of the result of executing the restore.
 */
public interface PartialRestoreStep<T extends StorageComponent, U> extends RestoreStep<T, U> {
	/**
	 * Restores only the listed extents. The list belongs to one component of type T, and its
	 * offsets are relative to that component.
	 */
	void execute(ExtentList<T> extentList);
}
