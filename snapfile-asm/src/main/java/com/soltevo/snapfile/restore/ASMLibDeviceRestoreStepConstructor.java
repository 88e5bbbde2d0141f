/*
 * Builds chaining restore steps for ASM library devices on top of their partition steps. FULL and
 * PARTIAL scopes each wrap the partition steps in a chaining step of the same scope; no other
 * scope is accepted.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class ASMLibDeviceRestoreStepConstructor implements ChainingRestoreStepConstructor<ASMLibDevice, Partition> {

	/* *************************************************************************
	 * ChainingRestoreStepConstructor API
	 */

	@Override
	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	@Override
	public boolean canConstructChainingStep(
	        ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey)
	{
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();

		// Both FULL and PARTIAL keys for ASM library devices are accepted.
		return ((chainingRestoreStepConstructorKey.getStorageComponent() instanceof ASMLibDevice)
				&&
				   ((restoreScope == RestoreScope.FULL)
					 ||
					 (restoreScope == RestoreScope.PARTIAL)));
	}

	@Override
	public RestoreStep<ASMLibDevice, ?> constructChainingStep(
	        ChainingRestoreStepConstructorKey<ASMLibDevice> chainingRestoreStepConstructorKey,
	        Set<RestoreStep<Partition, ?>> diskwardSteps)
	{
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();

		// Barf if we encounter some horrible day when these constructs do not hold.
		switch (restoreScope) {
		case FULL:
			return (RestoreStep) new NoOpChainingFullRestoreStep(chainingRestoreStepConstructorKey, diskwardSteps);

		case PARTIAL:
			// Unlike the ASM file and file system constructors, PARTIAL here passes the whole set
			// of partition steps rather than a single member.
			return (RestoreStep) new NoOpChainingPartialRestoreStep(chainingRestoreStepConstructorKey, diskwardSteps);

		default:
			// Unreachable while canConstructChainingStep admits only FULL and PARTIAL.
			throw new IllegalArgumentException();
		}
	}
}
