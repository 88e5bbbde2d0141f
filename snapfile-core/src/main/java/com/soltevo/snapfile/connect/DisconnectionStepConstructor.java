/*
 * Lets the disconnection factory ask whether this constructor handles a given storage component.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepConstructor;

interface DisconnectionStepConstructor extends StepConstructor {
	public boolean canConstruct(StorageComponent storageComponent);
}
