/*
 * Partial restore step that forwards a list of extents to the one diskward partial step,
 * retargeting the list at the single component directly below.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.SimpleExtentList;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

class NoOpChainingPartialRestoreStep<T extends StorageComponent, U extends StorageComponent> extends
		AbstractChainingPartialRestoreStep<T, U, NoOpChainingPartialRestoreStep<T, U>> {
	NoOpChainingPartialRestoreStep(ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey,
			RestoreStep<U, ?> diskwardStep) {
		super(chainingRestoreStepConstructorKey, diskwardStep);
	}

	NoOpChainingPartialRestoreStep(ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey,
			Set<RestoreStep<U, ?>> diskwardSteps) {
		super(chainingRestoreStepConstructorKey, diskwardSteps);
	}

	@Override
	void doExecute(ExtentList<T> extentList) {
		PartialRestoreStep<U, ?> partialRestoreStep = getDiskwardStepAsPartial();

		T storageComponent = extentList.getStorageComponent();
		Set<? extends StorageComponent> diskwardComponents = storageComponent.getDiskwardComponents();
		// The cast to U is unchecked. The component's single diskward member must be of the type
		// the diskward step restores.
		U diskwardComponent = (U) CollectionUtils.getSingleMember(diskwardComponents);

		// No offset is added: an extent at byte 100 spanning 50 bytes reaches the component below
		// as an extent at byte 100 spanning 50 bytes, unlike the shifted extents of the partition
		// step.
		ExtentList<U> diskwardExtentList = new SimpleExtentList(diskwardComponent, extentList.getExtents());

		partialRestoreStep.execute(diskwardExtentList);
	}
}
