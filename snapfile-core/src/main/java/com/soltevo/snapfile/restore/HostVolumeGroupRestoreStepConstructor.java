/*
 * Decides whether and how a host volume group takes part in a restore, and builds the step that
 * does it. As a chaining constructor it accepts only full-scope keys, and it wraps the base-device
 * steps below the group in a no-op step that just runs them. As a terminal constructor it accepts
 * a full-scope group only when the merged scope of all base devices under it is also full. It then
 * builds a step that restores the whole group through one of two SnapDrive controllers in a single
 * call. The two controller fields are shared by every step this instance builds.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.stereotype.Component;

@Component
class HostVolumeGroupRestoreStepConstructor implements TerminalRestoreStepConstructor<HostVolumeGroup>,
		ChainingRestoreStepConstructor<HostVolumeGroup, BaseDevice> {
	/**
	 * Used by a step's doExecute when the restore parameters say the restore comes from primary
	 * storage.
	 */
	@LazilyAutowired
	private SnapDriveSnapshotController snapDriveSnapshotController;
	/**
	 * Used instead when the restore does not come from primary, together with the dataset name,
	 * backup version and backup copy id from the protection parameters.
	 */
	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

	@Override
	public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
		// Unlike the terminal check, this does not look at the scopes of the base devices under
		// the group.
		return (chainingRestoreStepConstructorKey.getStorageComponent() instanceof HostVolumeGroup)
				&& (chainingRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL);
	}

	@Override
	public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey) {
		if (!(terminalRestoreStepConstructorKey.getStorageComponent() instanceof HostVolumeGroup)) {
			return false;
		}

		RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
		if (restoreScope != RestoreScope.FULL) {
			return false;
		}

		// Only returns true if all base-device-level restores are full
		HostVolumeGroup hostMountedVolumeGroup = (HostVolumeGroup) terminalRestoreStepConstructorKey
				.getStorageComponent();
		// The loop below reads this map with no null check, so each base device under the group
		// needs an entry.
		Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations = terminalRestoreStepConstructorKey
				.getRestoreScopeCalculations();

		// Calculate which base devices are part of this HMVG
		Set<BaseDevice> baseDevices = ModelUtils.allDiskwardStorageComponentsOfType(BaseDevice.class,
				hostMountedVolumeGroup);

		// Collects the distinct scopes of the base devices, so devices scoped FULL, FULL and
		// PARTIAL give the set {FULL, PARTIAL}. The terminal step is offered only if merging that
		// set gives FULL.
		Set<RestoreScope> baseDeviceRestoreScopes = new HashSet<RestoreScope>();

		for (BaseDevice baseDevice : baseDevices) {
			RestoreScopeCalculation baseDeviceRestoreScopeCalculation = restoreScopeCalculations.get(baseDevice);
			baseDeviceRestoreScopes.add(baseDeviceRestoreScopeCalculation.getScope());
		}

		if (RestoreScope.merge(baseDeviceRestoreScopes) != RestoreScope.FULL) {
			return false;
		}

		return true;
	}

	@Override
	public RestoreStep<HostVolumeGroup, ?> constructChainingStep(
			ChainingRestoreStepConstructorKey<HostVolumeGroup> chainingRestoreStepConstructorKey,
			Set<RestoreStep<BaseDevice, ?>> diskwardSteps) {
		// FULL wraps all diskward base-device steps. PARTIAL wraps the single step taken from the
		// set. Any other scope throws IllegalArgumentException.
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
		switch (restoreScope) {
		case FULL:
			return new NoOpChainingFullRestoreStep<HostVolumeGroup, BaseDevice>(chainingRestoreStepConstructorKey,
					diskwardSteps);
		case PARTIAL:
			return new NoOpChainingPartialRestoreStep<HostVolumeGroup, BaseDevice>(
					chainingRestoreStepConstructorKey, CollectionUtils.getSingleMember(diskwardSteps));
		default:
			// We shouldn't have gotten here!
			throw new IllegalArgumentException();
		}
	}

	@Override
	public RestoreStep<HostVolumeGroup, ?> constructTerminalStep(
			TerminalRestoreStepConstructorKey<HostVolumeGroup> terminalRestoreStepConstructorKey) {
		return new HostVolumeGroupRestoreStep(terminalRestoreStepConstructorKey);
	}

	@Override
	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	/**
	 * Full restore of host volume groups from one snapshot bucket. doExecute passes the whole
	 * getStorageComponents() collection to the controller in one call.
	 */
	private class HostVolumeGroupRestoreStep extends
			AbstractTerminalFullRestoreStep<HostVolumeGroup, HostVolumeGroupRestoreStep> {
		/**
		 * Stays null when the key has no snap point. It is then passed as null to the controller
		 * and compared as null when merging.
		 */
		TakenSnapshotBucket snapshotBucket;

		HostVolumeGroupRestoreStep(TerminalRestoreStepConstructorKey<HostVolumeGroup> terminalRestoreStepConstructorKey) {
			super(terminalRestoreStepConstructorKey);

			// The bucket is looked up once, at construction, for this step's own component.
			if (terminalRestoreStepConstructorKey.getSnapPoint() != null) {
				// Find the snapshot bucket consistent for this volume group
				snapshotBucket = terminalRestoreStepConstructorKey.getSnapPoint()
						.findSnapshotBucketConsistentFor(getStorageComponent());
			}
		}

		@Override
		public void doExecute() {
			// The primary path needs only the components and the bucket. The other path also names
			// the dataset backup to restore from.
			if (getRestoreStepParameters().isFromPrimary()) {
				snapDriveSnapshotController.restoreHostVolumeGroups(getStorageComponents(), snapshotBucket);
			} else {
				DatasetProtectionParameters datasetProtectionParameters = getRestoreStepParameters()
						.getDatasetProtectionParameters();
				snapDriveDatasetSnapshotController.restoreHostVolumeGroups(getStorageComponents(), snapshotBucket,
						datasetProtectionParameters.getDatasetName(), datasetProtectionParameters.getBackupVersion(),
						datasetProtectionParameters.getBackupCopyId());
			}
		}

		/**
		 * Steps can be merged when they have equal restore parameters and the same snapshot bucket.
		 */
		@Override
		public boolean canMergeWith(Step<HostVolumeGroup, ?> restoreStep) {
			// A step of any other type never merges with this one, even for the same component.
			if (!(restoreStep instanceof HostVolumeGroupRestoreStep)) {
				return false;
			}

			HostVolumeGroupRestoreStep other = (HostVolumeGroupRestoreStep) restoreStep;

			// EqualsBuilder compares both pairs with equals and counts two null buckets as equal.
			// So steps built without a snap point merge when their parameters match.
			return new EqualsBuilder().append(getRestoreStepParameters(), other.getRestoreStepParameters())
					.append(snapshotBucket, other.snapshotBucket).isEquals();
		}

		/**
		 * A file system restore is the only mechanism reported.
		 */
		public Set<RestoreMechanism> getRestoreMechanisms() {
			return Collections.singleton(RestoreMechanism.FileSystemRestore);
		}

		@Override
		public Priority getTerminatingPriority() {
			return Priority.MEDIUM;
		}
	}
}
