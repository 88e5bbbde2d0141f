/*
 * Builds an inconsistent-LUNs requirement whose LUN names come from the check result's strings,
 * held as a set.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.InconsistentLunsCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.InconsistentLunsVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class InconsistentLunsVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<InconsistentLunsCheckResult>
{
    protected Class<InconsistentLunsCheckResult> getCheckResultClass()
    {
        return InconsistentLunsCheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final InconsistentLunsCheckResult checkResult, Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // The set starts empty, so a result with no strings still yields a requirement with an
        // empty name set.
        Set<String> lunNames = new HashSet<String>();
        
        // Both the wrapper and its value are checked because either can be absent, and only then
        // are the strings copied.
        if (checkResult.getStrings() != null && checkResult.getStrings().getValue() != null)
        {   
            lunNames.addAll(checkResult.getStrings().getValue().getString());
        }
        return new InconsistentLunsVolumeRestoreMechanismRequirement(volumeInfo,
                                                                     checkResult.isOverridable(),
                                                                     lunNames);
    }

    /**
     * MEDIUM, matching the other type-specific constructors.
     */
    public Priority getPriority()
    {
        return Priority.MEDIUM;
    }
}
