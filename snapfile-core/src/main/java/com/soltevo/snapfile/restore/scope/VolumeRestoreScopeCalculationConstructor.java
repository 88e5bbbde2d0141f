/*
 * Decides whether a volume can be restored whole (FULL) or only in part (PARTIAL), through a
 * Spring component that hands out one calculation object per volume. Each call to recalculateScope
 * first returns PARTIAL if the restore is not from primary or volume restore mode is OFF, and
 * otherwise takes the contained scope from the pass-through parent. Across calls the calculation
 * keeps adding the snap points seen for each operable on the trail, and it refreshes the
 * requirements that each earlier trail component left unsatisfied. When a full restore is still
 * possible, it checks that no volume is covered by more than one snapshot and then asks the
 * snapshot controller for a restore preview; an empty answer means FULL.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.VolumeRestoreDisabledRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.common.visitors.SnapDriveOperableCollectorVisitor;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.snapdrive.SnapDrivePolleeMessageException;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stateless factory. All per-volume state lives in the inner calculation it creates.
 */
@Component
public class VolumeRestoreScopeCalculationConstructor implements RestoreScopeCalculationConstructor<Volume>
{

	/**
	 * Shared by every calculation this constructor creates, because the inner class reads it
	 * through the enclosing instance.
	 */
	@Autowired
	private SnapDriveSnapshotController snapDriveSnapshotController;

	/**
	 * Accepts any Volume instance whatever the step parameters are; a null component fails
	 * instanceof and gives false.
	 */
	@Override
	public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters)
	{
		return storageComponent instanceof Volume;
	}

	@Override
	public Priority getPriority()
	{
		return Priority.LOW;
	}

	/**
	 * A fresh calculation per call keeps the accumulated maps below from leaking between volumes
	 * or restore requests.
	 */
	@Override
	public RestoreScopeCalculation constructRestoreScopeCalculation(final Volume volume,
			final RestoreStepParameters restoreStepParameters)
	{

		return new VolumeRestoreScopeCalculation();
	}

	/**
	 * Holds state across repeated recalculateScope calls, so one instance must serve only one
	 * volume's restore calculation.
	 */
	public class VolumeRestoreScopeCalculation extends PassThroughRestoreScopeCalculation
	{

		/**
		 * Set by every return path of recalculateScope and null before the first call, so
		 * getUnsatisfiedRestoreMechanismRequirements must not be called earlier, because
		 * Collections.unmodifiableSet rejects null.
		 */
		private Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements;
		/**
		 * Operable to every snap point seen for it over all calls; entries are never removed, only
		 * added to.
		 */
		private final Map<SnapDriveOperable, Set<SnapPoint>> snapDriveOperables = new HashMap<SnapDriveOperable, Set<SnapPoint>>();
		/**
		 * Keyed by each trail component except the last; a later call with the same component
		 * overwrites its entry.
		 */
		private Map<StorageComponent, Set<RestoreMechanismRequirement>> filewardUnsatisfiedRequirements = new HashMap<StorageComponent, Set<RestoreMechanismRequirement>>();

		@Override
		protected RestoreScope recalculateScope(StorageComponent containedComponent,
				RestoreScope containedComponentScope, SnapPoint snapPoint, List<StorageComponent> storageComponentTrail,
				Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
				RestoreStepParameters restoreStepParameters)
		{

			// Not from primary: PARTIAL with no requirements reported, and the parent calculation
			// and operable collection are skipped entirely.
			if (!restoreStepParameters.isFromPrimary())
			{
				unsatisfiedRestoreMechanismRequirements = Collections.emptySet();
				return RestoreScope.PARTIAL;
			}

			// Volume restore switched off: PARTIAL, reporting the single disabled requirement so
			// the reason is visible to callers.
			if (VolumeRestoreMode.OFF.equals(restoreStepParameters.getVolumeRestoreMode()))
			{
				unsatisfiedRestoreMechanismRequirements = Collections
						.singleton((RestoreMechanismRequirement) new VolumeRestoreDisabledRestoreMechanismRequirement());
				return RestoreScope.PARTIAL;
			}

			// This parent result is returned unchanged whenever full restore is ruled out further
			// down.
			final RestoreScope containedScope = super.recalculateScope(containedComponent, containedComponentScope,
					snapPoint, storageComponentTrail, restoreScopeCalculations, restoreStepParameters);

			// A null snap point adds nothing to the operable map, but the checks below still run
			// on what earlier calls collected.
			if (snapPoint != null)
			{
				// The visitor walks from the trail's first element; only operables that also
				// appear in the trail are kept. For trail [A, B, V] where the visitor finds B and
				// D, only B gains this snap point.
				SnapDriveOperableCollectorVisitor visitor = new SnapDriveOperableCollectorVisitor();
				visitor.visit(storageComponentTrail.get(0));

				for (SnapDriveOperable snapDriveOperable : visitor.getAllSnapDriveOperables())
				{
					if (storageComponentTrail.contains(snapDriveOperable))
					{
						Set<SnapPoint> snapPoints = this.snapDriveOperables.get(snapDriveOperable);
						if (snapPoints == null)
						{
							snapPoints = new HashSet<SnapPoint>();
							this.snapDriveOperables.put(snapDriveOperable, snapPoints);
						}
						snapPoints.add(snapPoint);
					}
				}

			}

			// Refreshed before the check below so it sees the current requirements of the other
			// trail components.
			gatherFilewardUnsatisfiedRequirements(storageComponentTrail, restoreScopeCalculations);

			// if no FULL is possible and filwardUnsatisfiedRequirements cannot
			// be overriden, return here
			if (containedScope.preventsFullRestore() && hasFilewardMandatoryUnsatisfiedRequirements()
					|| this.snapDriveOperables.isEmpty()) {
				// Because && binds tighter than ||, this exit is taken either when the parent
				// rules out FULL and some fileward requirement cannot be overridden, or whenever
				// no operable has been collected at all.
				this.unsatisfiedRestoreMechanismRequirements = Collections.emptySet();
				return containedScope;
			}

			// Any volume reached through more than one snapshot makes the preview pointless, so
			// such volumes become the reported requirements instead.
			Set<RestoreMechanismRequirement> volumesWithMultipleSnapshotsFailures = checkForVolumesWithMultipleSnapshots();
			if (volumesWithMultipleSnapshotsFailures.isEmpty())
			{
				try
				{
					// Each operable is sent with one snap point, along with the caller's
					// overrides; an empty answer is the only path to FULL.
					this.unsatisfiedRestoreMechanismRequirements = snapDriveSnapshotController
							.restoreVolumesPreview(getSnapDriveOperables(), restoreStepParameters.getRestoreOverrides());

					if (this.unsatisfiedRestoreMechanismRequirements.isEmpty())
					{
						return RestoreScope.FULL;
					}
				}

				catch (SnapDrivePolleeMessageException e)
				{
					// A missing host entity counts as no requirements and falls through to
					// PARTIAL; any other controller error is rethrown to the caller.
					if (ESDAPIErrors.SDAPI_NO_HOST_ENTITY.equals(e.getSnapDriveMessageException().getError()))
					{
						this.unsatisfiedRestoreMechanismRequirements = Collections.emptySet();
					}
					else
					{
						throw e;
					}
				}
			}
			else
			{

				// The preview is not called in this case.
				this.unsatisfiedRestoreMechanismRequirements = volumesWithMultipleSnapshotsFailures;
			}

			// Reached when the preview returned requirements, the host entity was missing, or a
			// volume had several snapshots.
			return RestoreScope.PARTIAL;

		}

		/**
		 * Returns true at the first requirement that cannot be overridden; an empty map or empty
		 * sets give false.
		 */
		private boolean hasFilewardMandatoryUnsatisfiedRequirements()
		{
			for (Set<RestoreMechanismRequirement> filewardComponentUnsatisfiedRequirements : filewardUnsatisfiedRequirements
					.values())
			{
				for (RestoreMechanismRequirement filewardComponentUnsatisfiedRequirement : filewardComponentUnsatisfiedRequirements)
				{
					if (!filewardComponentUnsatisfiedRequirement.isOverridable())
					{
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Every trail element except the last must have an entry in restoreScopeCalculations,
		 * since the lookup result is used without a null check.
		 */
		private void gatherFilewardUnsatisfiedRequirements(List<StorageComponent> storageComponentTrail,
				Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations)
		{
			for (Iterator<StorageComponent> storageComponentTrailIter = storageComponentTrail.iterator(); storageComponentTrailIter
					.hasNext();)
			{
				StorageComponent filewardStorageComponent = storageComponentTrailIter.next();
				// the last component of the trail is skipped
				if (!storageComponentTrailIter.hasNext())
				{
					continue;
				}

				RestoreScopeCalculation filewardRestoreScopeCalculation = restoreScopeCalculations
						.get(filewardStorageComponent);
				filewardUnsatisfiedRequirements.put(filewardStorageComponent,
						filewardRestoreScopeCalculation.getUnsatisfiedRestoreMechanismRequirements());
			}
		}

		/**
		 * Builds the volume-to-snapshots grouping from the collected operables, then turns each
		 * volume with more than one snapshot into a requirement.
		 */
		private Set<RestoreMechanismRequirement> checkForVolumesWithMultipleSnapshots()
		{
			Map<Volume, Set<Snapshot>> volumeToSnapshotsMap = getVolumeToSnapshotsMap();
			return buildVolumesToMultipleSnapshotsFailures(volumeToSnapshotsMap);
		}

		/**
		 * Produces one requirement per volume with two or more snapshots, carrying the volume's
		 * info and its snapshot names. The names go into a HashSet, so two snapshots with the same
		 * name show up once. An empty input gives an empty set.
		 */
		private Set<RestoreMechanismRequirement> buildVolumesToMultipleSnapshotsFailures(
				Map<Volume, Set<Snapshot>> volumeToSnapshotsMap)
		{
			final Set<RestoreMechanismRequirement> volumesWithMultipleSnapshotsFailures = new HashSet<RestoreMechanismRequirement>();
			// Created once per call and reused for every volume that fails the check.
			StorageComponentInfoBuilder storageComponentInfoBuilder = new StorageComponentInfoBuilder();
			for (Entry<Volume, Set<Snapshot>> volumeToSnapshotEntry : volumeToSnapshotsMap.entrySet())
			{
				if (volumeToSnapshotEntry.getValue().size() > 1)
				{
					Set<String> snapshotNames = CollectionUtils.transform(volumeToSnapshotEntry.getValue(),
							new HashSet<String>(), new Transformer<Snapshot, String>()
							{

								@Override
								public String transform(Snapshot s)
								{
									return s.getName();
								}
							});

					StorageComponentInfo volumeInfo = storageComponentInfoBuilder
							.buildStorageComponentInfo(volumeToSnapshotEntry.getKey());

					volumesWithMultipleSnapshotsFailures
							.add(new MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement(volumeInfo, snapshotNames));

				}

			}
			return volumesWithMultipleSnapshotsFailures;
		}

		/**
		 * For each operable and each of its snap points, takes the bucket consistent for that
		 * operable and skips null buckets. The snapshots are then grouped by their own volume, not
		 * by operable. Example: operable X with snap points P1 and P2, each yielding a snapshot of
		 * volume V, maps V to two snapshots.
		 */
		private Map<Volume, Set<Snapshot>> getVolumeToSnapshotsMap()
		{
			Map<Volume, Set<Snapshot>> volumeToSnapshotsMap = new HashMap<Volume, Set<Snapshot>>();
			for (Entry<SnapDriveOperable, Set<SnapPoint>> snapDriveOperableEntry : snapDriveOperables.entrySet())
			{
				for (SnapPoint snapPoint : snapDriveOperableEntry.getValue())
				{
					TakenSnapshotBucket snapshotBucket = snapPoint
							.findSnapshotBucketConsistentFor(snapDriveOperableEntry.getKey());

					if (snapshotBucket != null)
					{
						Set<Snapshot> snapshots = snapshotBucket.findSnapshotsFor(snapDriveOperableEntry.getKey());
						for (Snapshot snapshot : snapshots)
						{
							Set<Snapshot> snapshotsForVolume = volumeToSnapshotsMap.get(snapshot.getVolume());
							if (snapshotsForVolume == null)
							{
								snapshotsForVolume = new HashSet<Snapshot>();
								volumeToSnapshotsMap.put(snapshot.getVolume(), snapshotsForVolume);
							}
							snapshotsForVolume.add(snapshot);
						}

					}
				}

			}
			return volumeToSnapshotsMap;
		}

		/**
		 * Read-only view of the latest call's result, so callers cannot alter the stored set.
		 */
		@Override
		public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements()
		{
			return Collections.unmodifiableSet(unsatisfiedRestoreMechanismRequirements);
		}

		/**
		 * Collapses each operable's snap-point set to one member via
		 * CollectionUtils.getSingleMember; this is the map handed to the restore preview.
		 */
		public Map<SnapDriveOperable, SnapPoint> getSnapDriveOperables()
		{
			Map<SnapDriveOperable, SnapPoint> snapDriveOperablesWithSingleSnapPoint = new HashMap<SnapDriveOperable, SnapPoint>();
			for (Entry<SnapDriveOperable, Set<SnapPoint>> snapDriveOperableEntry : snapDriveOperables.entrySet())
			{
				snapDriveOperablesWithSingleSnapPoint.put(snapDriveOperableEntry.getKey(),
						CollectionUtils.getSingleMember(snapDriveOperableEntry.getValue()));
			}
			return snapDriveOperablesWithSingleSnapPoint;
		}

	}

}
