/*
 * Builds chaining restore steps that carry an ASM file system restore down to its disk group. For
 * a FULL scope it wraps the disk group steps in a full chaining step. For a PARTIAL scope it
 * builds a step that retargets the incoming extent map adapter from the file system to its disk
 * group and runs the single disk group step with it.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Package-private Spring component; each request yields a new step object.
 */
@Component
class ASMFileSystemRestoreStepConstructor implements ChainingRestoreStepConstructor<ASMFileSystem, ASMDiskGroup> {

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

		// Accepts ASM file system keys in FULL or PARTIAL scope, so the default branch below is
		// reached only if these checks change.
		return ((chainingRestoreStepConstructorKey.getStorageComponent() instanceof ASMFileSystem)
				&&
				   ((restoreScope == RestoreScope.FULL)
					 ||
					 (restoreScope == RestoreScope.PARTIAL)));
	}

	/**
	 * Note the use of CollectionUtils.getSingleMember():
	 * an ASM file-system belongs to a single ASMDiskGroup.
	 */
	@Override
	public RestoreStep<ASMFileSystem, ?> constructChainingStep(
	        ChainingRestoreStepConstructorKey<ASMFileSystem> chainingRestoreStepConstructorKey,
	        Set<RestoreStep<ASMDiskGroup, ?>> diskwardSteps)
	{
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();

		// Barf if we encounter some horrible day when these constructs do not hold.
		switch (restoreScope) {
		case FULL:
			return (RestoreStep) new NoOpChainingFullRestoreStep(chainingRestoreStepConstructorKey, diskwardSteps);

		case PARTIAL:
			// Unlike the FULL branch, only the single member of diskwardSteps is kept, since a
			// file system has one disk group.
			return new PartialASMFileSystemRestoreStep(chainingRestoreStepConstructorKey,
					CollectionUtils.getSingleMember(diskwardSteps));

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * For partial restore, we simply pass along extent map changes to the parental diskward DG step.
	 */
	class PartialASMFileSystemRestoreStep
	extends AbstractChainingPartialRestoreStep<ASMFileSystem, ASMDiskGroup, PartialASMFileSystemRestoreStep> {

		/* *********************************************************************
		 * Constructors and initialization
		 */

		public PartialASMFileSystemRestoreStep(
		        ChainingRestoreStepConstructorKey<ASMFileSystem> chainingRestoreStepConstructorKey,
		        RestoreStep<ASMDiskGroup, ?> diskwardStep)
		{
			super(chainingRestoreStepConstructorKey, diskwardStep);
		}

		/* *********************************************************************
		 * AbstractChainingRestoreStep stub implementation
		 */

		@Override
		void doExecute(ExtentList<ASMFileSystem> extentList) {
			ASMFileSystem asmFileSystem = extentList.getStorageComponent();
			// The cast requires the extent list to be an ASMFileSystemExtentMapAdapter, as built
			// by the ASM file restore step; any other ExtentList throws ClassCastException.
			ASMFileSystemExtentMapAdapter<ASMFileSystem> asmFileExtentMapAdapterForASMFileSystem = (ASMFileSystemExtentMapAdapter<ASMFileSystem>) extentList;
			// Clones the same extent maps under the file system's disk group, so the disk group
			// step gets a list typed for its own component.
			ASMFileSystemExtentMapAdapter<ASMDiskGroup> asmFileExtentMapAdapterForASMDiskGroup =
				asmFileExtentMapAdapterForASMFileSystem.cloneWithNewStorageComponent(asmFileSystem.getASMDiskGroup())
			;
			// Passes the retargeted list straight to the disk group step; nothing is done at this
			// level.
			getDiskwardStepAsPartial().execute(asmFileExtentMapAdapterForASMDiskGroup);
		}
	}
}
