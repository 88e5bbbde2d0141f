/*
 * Builds pass-through restore steps for host volumes, raw devices, NFS exports and WAFL files at
 * full or partial scope. A full key wraps every diskward step in a NoOpChainingFullRestoreStep. A
 * partial key wraps the single diskward step in a NoOpChainingPartialRestoreStep, which hands
 * extents down unshifted. Keys of any other type or scope are refused.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.NFSExport;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.WAFLFile;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * A {@link ChainingRestoreStepConstructor} that doesn't really do anything, existing simply for delegation.
 */
@Component
class NoOpChainingRestoreStepConstructor<S extends StorageComponent, T extends StorageComponent> implements
		ChainingRestoreStepConstructor<S, T> {
	@Override
	public RestoreStep<S, ?> constructChainingStep(
			ChainingRestoreStepConstructorKey<S> chainingRestoreStepConstructorKey, Set<RestoreStep<T, ?>> diskwardSteps) {
		// Any scope other than FULL or PARTIAL throws. canConstructChainingStep already turns down
		// such keys.
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
		switch (restoreScope) {
		case FULL:
			return new NoOpChainingFullRestoreStep<S, T>(chainingRestoreStepConstructorKey, diskwardSteps);
		case PARTIAL:
			return new NoOpChainingPartialRestoreStep<S, T>(chainingRestoreStepConstructorKey,
					CollectionUtils.getSingleMember(diskwardSteps));
		default:
			// We shouldn't have gotten here!
			throw new IllegalArgumentException();
		}
	}

	@Override
	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	/**
	 * Being final, no subclass can change which keys are accepted. A RawDevice key is also
	 * accepted by RawDeviceRestoreStepConstructor at the same LOW priority, and both build the
	 * same two step classes.
	 */
	@Override
	public final boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
		StorageComponent storageComponent = chainingRestoreStepConstructorKey.getStorageComponent();
		return ((chainingRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL) ||
				(chainingRestoreStepConstructorKey.getRestoreScope() == RestoreScope.PARTIAL))
				&& ((storageComponent instanceof HostVolume) || (storageComponent instanceof RawDevice)
						|| (storageComponent instanceof NFSExport) || (storageComponent instanceof WAFLFile));
	}
}
