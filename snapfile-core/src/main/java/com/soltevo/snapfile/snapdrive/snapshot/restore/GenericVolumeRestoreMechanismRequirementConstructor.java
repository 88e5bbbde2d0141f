/*
 * Fallback constructor that accepts any CheckResult, because its class test is CheckResult itself,
 * and records the result's concrete class name in a generic requirement.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.CheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.GenericVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import org.springframework.stereotype.Component;

@Component
public class GenericVolumeRestoreMechanismRequirementConstructor extends
        AbstractVolumeRestoreMechanismRequirementConstructor<CheckResult>
{
    protected Class<CheckResult> getCheckResultClass()
    {
        return CheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final CheckResult checkResult,
            final Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // getClass().getName() gives the fully qualified name of the specific check type that was
        // received.
        return new GenericVolumeRestoreMechanismRequirement(volumeInfo,
                checkResult.isOverridable(), checkResult.getClass().getName());
    }

    public Priority getPriority()
    {
        // LOW, below the MEDIUM of the type-specific constructors that also match those results.
        return Priority.LOW;
    }
}
