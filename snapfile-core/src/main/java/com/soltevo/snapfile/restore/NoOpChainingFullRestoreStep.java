/*
 * Full restore step for a component that has no restore work of its own. Executing it runs each
 * diskward full step in turn, so the real work happens in the components nearer the disk.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

class NoOpChainingFullRestoreStep<T extends StorageComponent, U extends StorageComponent> extends
		AbstractChainingFullRestoreStep<T, U, NoOpChainingFullRestoreStep<T, U>> {
	public NoOpChainingFullRestoreStep(ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey,
			Set<RestoreStep<U, ?>> diskwardSteps) {
		super(chainingRestoreStepConstructorKey, diskwardSteps);
	}

	@Override
	protected void doExecute() {
		for (FullRestoreStep<U, ?> fullDiskwardStep : getDiskwardStepsAsFull()) {
			fullDiskwardStep.execute();
		}
	}

	@Override
	public Priority getExecutionPriority() {
		return Priority.MEDIUM;
	}
}
