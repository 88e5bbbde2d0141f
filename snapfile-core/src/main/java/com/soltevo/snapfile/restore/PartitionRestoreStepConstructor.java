/*
 * Builds restore steps for disk partitions that sit on base devices. A full-scope partition uses
 * the pass-through full step over its base-device steps. A partial-scope partition gets a step
 * that shifts each extent by the partition's start on the disk, read from the restore-time
 * partition table. The shifted extents go to the single base-device partial step. Base-device
 * discovery and partition offsets are fetched lazily and cached per step instance, so each
 * partition's table is read at most once per step.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.PartitionTable;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.Extent;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.SimpleExtent;
import com.soltevo.snapfile.model.SimpleExtentList;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class PartitionRestoreStepConstructor implements ChainingRestoreStepConstructor<Partition, BaseDevice> {
	private final static NALogger logger = NALogger.getLogger();

	@Autowired
	private OperatingSystem operatingSystem;

	@LazilyAutowired
	private SnapDriveDiscoveryController snapDriveDiscoveryController;

	@Override
	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	@Override
	public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
		return (chainingRestoreStepConstructorKey.getStorageComponent() instanceof Partition)
				&& ((restoreScope == RestoreScope.FULL) || (restoreScope == RestoreScope.PARTIAL));
	}

	@Override
	public RestoreStep<Partition, ?> constructChainingStep(
			ChainingRestoreStepConstructorKey<Partition> chainingRestoreStepConstructorKey,
			Set<RestoreStep<BaseDevice, ?>> diskwardSteps) {
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
		// FULL needs no translation and reuses the no-op full step. PARTIAL takes the single
		// diskward step from the set.
		switch (restoreScope) {
		case FULL:
			return new NoOpChainingFullRestoreStep<Partition, BaseDevice>(chainingRestoreStepConstructorKey,
					diskwardSteps);
		case PARTIAL:
			return new PartialPartitionRestoreStep(chainingRestoreStepConstructorKey,
					CollectionUtils.getSingleMember(diskwardSteps));
		default:
			// We shouldn't have gotten here!
			throw new IllegalArgumentException();
		}
	}

	class PartialPartitionRestoreStep extends
			AbstractChainingPartialRestoreStep<Partition, BaseDevice, PartialPartitionRestoreStep> {
		/**
		 * Byte offsets keyed by snap-time partition, filled by getOffset.
		 */
		private Map<Partition, Long> offsets = new HashMap<>();
		/**
		 * Null until getBaseDevices first runs discovery.
		 */
		private BaseDeviceSet baseDevices;

		protected PartialPartitionRestoreStep(
				ChainingRestoreStepConstructorKey<Partition> chainingRestoreStepConstructorKey,
				RestoreStep<BaseDevice, ?> diskwardStep) {
			super(chainingRestoreStepConstructorKey, diskwardStep);
		}

		/**
		 * Finds the restore-time device with the same LUN as the partition's snap-time base
		 * device. It reads that device's partition table through the operating system and takes
		 * the start of the entry with the same partition number.
		 */
		long getOffset(Partition snapTimePartition) {
			Long offset = offsets.get(snapTimePartition);
			if (offset == null) {
				BaseDevice snapTimeBaseDevice = snapTimePartition.getBaseDevice();
				BaseDevice restoreTimeBaseDevice = getBaseDevices().findByLUN(snapTimeBaseDevice.getLUN());
				logger.internal("snap-time device %s is now restore-time device %s", snapTimeBaseDevice,
						restoreTimeBaseDevice);
				PartitionTable partitionTable = operatingSystem.readPartitionTable(restoreTimeBaseDevice.getFile());
				com.soltevo.common.platform.Partition partition = partitionTable.findPartition(snapTimePartition
						.getNumber());
				offset = partition.getStart();
				logger.internal("Using partition byte offset %d (for device %s) for PFSR", offset, restoreTimeBaseDevice);
				// Later calls for the same partition return this cached value without rereading
				// the table.
				offsets.put(snapTimePartition, offset);
			}
			return offset;
		}

		public BaseDeviceSet getBaseDevices() {
			// Discovery runs on first use, and its result is reused for every later offset lookup
			// by this step.
			if (baseDevices == null) {
				baseDevices = snapDriveDiscoveryController.discoverAllBaseDevices();
			}

			return baseDevices;
		}

		@Override
		void doExecute(ExtentList<Partition> partitionExtentList) {
			Partition snapTimePartition = partitionExtentList.getStorageComponent();
			long offset = getOffset(snapTimePartition);

			// The target list names the partition's snap-time base device, while the offset comes
			// from the restore-time device with the same LUN.
			SimpleExtentList<BaseDevice> baseDeviceExtentList = new SimpleExtentList<>(
					snapTimePartition.getBaseDevice());

			// Example: with an offset of 1048576, a partition extent starting at byte 4096 and 512
			// bytes long becomes a base-device extent starting at byte 1052672, still 512 bytes
			// long.
			for (Extent<Partition> partitionExtent : partitionExtentList.getExtents()) {
				Extent<BaseDevice> baseDeviceExtent = new SimpleExtent<>(partitionExtent.getFirstByte() + offset,
						partitionExtent.getByteCount());
				baseDeviceExtentList.addExtent(baseDeviceExtent);
			}

			getDiskwardStepAsPartial().execute(baseDeviceExtentList);
		}

		@Override
		public boolean canMergeWith(Step<Partition, ?> step) {
			// Any two partial partition steps may merge, with no check on their parameters or
			// diskward steps. Combining them is left to the superclass mergeWith.
			return step instanceof PartialPartitionRestoreStep;
		}

		@Override
		public void mergeWith(PartialPartitionRestoreStep other) {
			super.mergeWith(other);
		}
	}
}
