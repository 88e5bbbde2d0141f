/*
 * Checks a restore plan against the volume restore mode. When the mode is REQUIRE, every mechanism
 * of every component plan must be VolumeRestore, or VolumeRestoreRequirementFailedExeception is
 * thrown carrying the whole plan. Any other mode passes without looking at the plan.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestorePlan;
import com.soltevo.snapfile.api.restore.StorageComponentRestorePlan;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CheckVolumeRestoreModeTask implements Task {

	private RestoreStepParameters restoreParameters;

	private RestorePlan restorePlan;

	@Override
	public void execute() throws Exception {
		if(VolumeRestoreMode.REQUIRE.equals(restoreParameters.getVolumeRestoreMode())) {
			for(final StorageComponentRestorePlan storageComponentRestorePlan :
				restorePlan.getStorageComponentRestorePlans()) {
				for(final RestoreMechanism restoreMechanism :
					storageComponentRestorePlan.getRestoreMechanisms()) {
					// For example, a single component that uses FileSystemRestore fails the check
					// at its first such mechanism.
					if(!RestoreMechanism.VolumeRestore.equals(restoreMechanism)) {
						throw new VolumeRestoreRequirementFailedExeception(restorePlan);
					}
				}
			}
		}
	}

	@TaskInput
	public void setRestorePlan(RestorePlan restorePlan) {
		this.restorePlan = restorePlan;
	}

	@TaskInput
	public void setRestoreParameters(RestoreStepParameters restoreParameters) {
		this.restoreParameters = restoreParameters;
	}

}
