/*
 * Builds a new-LUNs requirement whose name set comes from the check result's strings.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.NewLunsCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.NewLunsVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class NewLunsVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<NewLunsCheckResult>
{
    protected Class<NewLunsCheckResult> getCheckResultClass()
    {
        return NewLunsCheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final NewLunsCheckResult checkResult, Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // An absent strings wrapper or value leaves this set empty rather than failing.
        Set<String> lunNames = new HashSet<String>();
        
        if (checkResult.getStrings() != null && checkResult.getStrings().getValue() != null)
        {      
            // addAll into a HashSet removes repeated LUN names.
            lunNames.addAll(checkResult.getStrings().getValue().getString());
        }
        return new NewLunsVolumeRestoreMechanismRequirement(volumeInfo,
                                                            checkResult.isOverridable(),
                                                            lunNames);
    }

    /**
     * MEDIUM priority, like the other type-specific constructors.
     */
    public Priority getPriority()
    {
        return Priority.MEDIUM;
    }
}
