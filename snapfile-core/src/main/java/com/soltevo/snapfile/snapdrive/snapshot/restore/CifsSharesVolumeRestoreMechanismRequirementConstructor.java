/*
 * Turns a CIFS-shares check result into a requirement that carries the volume info, the result's
 * overridable flag and its strings as a set.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.CIFSSharesCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.CifsSharesVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CifsSharesVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<CIFSSharesCheckResult>
{
    protected Class<CIFSSharesCheckResult> getCheckResultClass()
    {
        return CIFSSharesCheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final CIFSSharesCheckResult checkResult, Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // Copying into a HashSet drops duplicate entries and loses their order.
        Set<String> fileNames = new HashSet<String>(checkResult.getStrings().getValue().getString());
        return new CifsSharesVolumeRestoreMechanismRequirement(volumeInfo,
          checkResult.isOverridable(), fileNames);
    }

    /**
     * Same MEDIUM level as the other type-specific constructors; the generic fallback uses LOW.
     */
    public Priority getPriority()
    {
        return Priority.MEDIUM;
    }
}
