/*
 * Turns a failed root-volume check into a restore requirement for that volume, keeping only
 * whether the check may be overridden.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.RootVolumeCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RootVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import org.springframework.stereotype.Component;

@Component
public class RootVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<RootVolumeCheckResult> {

    /**
     * Declares the check-result type this constructor handles.
     */
    @Override
    protected Class<RootVolumeCheckResult> getCheckResultClass() {
        return RootVolumeCheckResult.class;
    }

    @Override
    protected RestoreMechanismRequirement construct(RootVolumeCheckResult checkResult, Snapshot snapshot, StorageComponentInfo volume) {
        return new RootVolumeRestoreMechanismRequirement(volume, checkResult.isOverridable());
    }

    /**
     * MEDIUM, like the other volume constructors, so equal priority leaves their relative lookup
     * order to the comparator and the injected set.
     */
    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

}
