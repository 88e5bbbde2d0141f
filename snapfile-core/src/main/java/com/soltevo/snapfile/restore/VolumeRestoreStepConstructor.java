/*
 * Builds a terminal restore step for volumes under a full restore scope. The step reads the
 * volume's scope calculation from the shared map to get the operables and their snap points, then
 * hands them to the snapshot controller to restore in one call. It reports volume restore as its
 * mechanism and MEDIUM as its terminating priority, which the graph factory weighs against the
 * diskward graph when it chooses between this step and a chaining step.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.VolumeRestoreScopeCalculationConstructor;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class VolumeRestoreStepConstructor implements TerminalRestoreStepConstructor<Volume>
{
	@Autowired
	private SnapDriveSnapshotController	snapDriveSnapshotController;

	@Override
	public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey)
	{
		// Both conditions must hold. A volume under a partial scope, or a full scope on another
		// component type, is rejected, and the factory moves on to the next constructor.
		return (terminalRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL
			&& terminalRestoreStepConstructorKey.getStorageComponent() instanceof Volume);
	}

	@Override
	public Priority getStepConstructorKeyPriority()
	{
		return Priority.LOW;
	}

	@Override
	public RestoreStep<Volume, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<Volume> terminalRestoreStepConstructorKey)
	{
		return new VolumeRestoreStep(terminalRestoreStepConstructorKey);
	}

	class VolumeRestoreStep extends AbstractTerminalFullRestoreStep<Volume, VolumeRestoreStep>
	{
		public VolumeRestoreStep(TerminalRestoreStepConstructorKey<Volume> terminalRestoreStepConstructorKey)
		{
			super(terminalRestoreStepConstructorKey);
		}

		@Override
		protected void doExecute()
		{
			// Requires the calculation stored for this volume to be the volume-specific type; any
			// other type makes the cast throw ClassCastException.
			VolumeRestoreScopeCalculationConstructor.VolumeRestoreScopeCalculation calculation = (VolumeRestoreScopeCalculationConstructor.VolumeRestoreScopeCalculation) getRestoreScopeCalculations().get(getStorageComponent());
			
			Map<SnapDriveOperable, SnapPoint> snapDriveOperables  = calculation.getSnapDriveOperables();

			snapDriveSnapshotController.restoreVolumes(snapDriveOperables);
		}

		public Set<RestoreMechanism> getRestoreMechanisms()
		{
			return Collections.singleton(RestoreMechanism.VolumeRestore);
		}

		@Override
		public Priority getTerminatingPriority()
		{
			// The factory picks this step over chaining only when MEDIUM compares below the
			// diskward graph's terminating priority.
			return Priority.MEDIUM;
		}
	}
}
