/*
 * Turns a failed unmapped-LUNs check on a volume into a restore requirement that lists the
 * reported LUN names and whether the check may be overridden.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.UnmappedLunsCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.UnmappedLunsVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class UnmappedLunsVolumeRestoreMechanismRequirementConstructor extends
        AbstractVolumeRestoreMechanismRequirementConstructor<UnmappedLunsCheckResult> {

    @Override
    protected Class<UnmappedLunsCheckResult> getCheckResultClass() {
        return UnmappedLunsCheckResult.class;
    }

    @Override
    protected RestoreMechanismRequirement construct(UnmappedLunsCheckResult checkResult, Snapshot snapshot,
            StorageComponentInfo volume) {
        // The HashSet copy removes repeated LUN names and gives the requirement its own set rather
        // than the check result's list.
        Set<String> lunNames = new HashSet<>(checkResult.getStrings().getValue().getString());
        return new UnmappedLunsVolumeRestoreMechanismRequirement(volume, checkResult.isOverridable(), lunNames);
    }

    /**
     * MEDIUM, like the other volume constructors in the factory's sorted lookup.
     */
    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

}
