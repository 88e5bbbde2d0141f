/*
 * Contract for building one restore step for a component without diskward steps. The graph factory
 * asks constructors in sorted order and builds with the first one that accepts the key.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.TerminalStepConstructor;

public interface TerminalRestoreStepConstructor<T extends StorageComponent> extends RestoreStepConstructor
																					, TerminalStepConstructor
{
	public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey);

	public RestoreStep<T, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<T> terminalRestoreStepConstructorKey);
}
