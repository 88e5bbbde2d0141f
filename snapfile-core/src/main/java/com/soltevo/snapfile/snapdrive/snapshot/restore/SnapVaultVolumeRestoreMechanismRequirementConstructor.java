/*
 * Turns a failed SnapVault relationships check on a volume into a restore requirement for that
 * volume, carrying whether the check may be overridden.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.SnapVaultRelationshipsCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.SnapVaultVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import org.springframework.stereotype.Component;

@Component
public class SnapVaultVolumeRestoreMechanismRequirementConstructor extends
        AbstractVolumeRestoreMechanismRequirementConstructor<SnapVaultRelationshipsCheckResult> {

    /**
     * Declares the check-result type this constructor handles.
     */
    @Override
    protected Class<SnapVaultRelationshipsCheckResult> getCheckResultClass() {
        return SnapVaultRelationshipsCheckResult.class;
    }

    @Override
    protected RestoreMechanismRequirement construct(SnapVaultRelationshipsCheckResult checkResult, Snapshot snapshot,
            StorageComponentInfo volume) {
        // Only the volume and the overridable flag reach the requirement; no relationship details
        // from the check result are copied.
        return new SnapVaultVolumeRestoreMechanismRequirement(volume, checkResult.isOverridable());
    }

    /**
     * Same MEDIUM priority as the other volume constructors in the factory's sorted lookup.
     */
    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

}
