/*
 * Gives discovery steps a common base whose priority defaults to medium, so subclasses supply only
 * their discovery logic.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

abstract class AbstractDiscoveryStep<T extends StorageComponent> implements DiscoveryStep<T> {

	/**
	 * Returns {@link Priority#MEDIUM MEDIUM}.
	 * 
	 * @return Priority#MEDIUM
	 */
	@Override
	public Priority getPriority() {
		return Priority.MEDIUM;
	}

}
