/*
 * Chains a raw device restore down to its partitions, doing no work of its own. Full scope wraps
 * every partition step in the no-op full step, so they all run. Partial scope wraps the single
 * partition step in the no-op partial step, which passes the extents unshifted to the one
 * partition below the device. Only raw-device keys at full or partial scope are accepted.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class RawDeviceRestoreStepConstructor implements ChainingRestoreStepConstructor<RawDevice, Partition> {
	@Override
	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	@Override
	public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
		return (chainingRestoreStepConstructorKey.getStorageComponent() instanceof RawDevice)
				&& ((restoreScope == RestoreScope.FULL) || (restoreScope == RestoreScope.PARTIAL));
	}

	@Override
	public RestoreStep<RawDevice, ?> constructChainingStep(
			ChainingRestoreStepConstructorKey<RawDevice> chainingRestoreStepConstructorKey,
			Set<RestoreStep<Partition, ?>> diskwardSteps) {
		// Any scope other than FULL or PARTIAL throws IllegalArgumentException.
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
		switch (restoreScope) {
		case FULL:
			return new NoOpChainingFullRestoreStep<RawDevice, Partition>(chainingRestoreStepConstructorKey,
					diskwardSteps);
		case PARTIAL:
			return new NoOpChainingPartialRestoreStep<RawDevice, Partition>(chainingRestoreStepConstructorKey,
					CollectionUtils.getSingleMember(diskwardSteps));
		default:
			// We shouldn't have gotten here!
			throw new IllegalArgumentException();
		}
	}
}
