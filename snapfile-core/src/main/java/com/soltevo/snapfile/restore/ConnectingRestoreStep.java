/*
 * Restore step that also exposes connection steps for its storage components.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.connect.ConnectionStep;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

public interface ConnectingRestoreStep<T extends StorageComponent> {

	public Set<? extends ConnectionStep<T, ?>> getConnectionSteps();
	
}
