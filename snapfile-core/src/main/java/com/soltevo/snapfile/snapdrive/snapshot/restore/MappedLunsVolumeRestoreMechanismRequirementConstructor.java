/*
 * Builds a mapped-LUNs requirement that names each LUN listed in the check result's mapping
 * information.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapdrive.common.v_1.LunMappingInfo;
import com.soltevo.snapdrive.snapshot.v_1.MappedLunsCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.MappedLunsVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class MappedLunsVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<MappedLunsCheckResult>
{
    protected Class<MappedLunsCheckResult> getCheckResultClass()
    {
        return MappedLunsCheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final MappedLunsCheckResult checkResult, Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // Each LunMappingInfo is mapped to its LUN name and collected into a fresh HashSet, so two
        // mappings of the same LUN yield a single name.
        final Set<String> lunNames = CollectionUtils.transform(checkResult.getMappedLuns().getValue().getLunMappingInfo(), new HashSet<String>(),
            new Transformer<LunMappingInfo, String>()
            {
                public String transform(LunMappingInfo lunMappingInfo)
                {
                    return lunMappingInfo.getLunName();
                }
            });
        // Only the names are kept, and the rest of each mapping is not passed to the requirement.
        return new MappedLunsVolumeRestoreMechanismRequirement(volumeInfo, checkResult.isOverridable(), lunNames);
    }

    /**
     * MEDIUM, matching the other type-specific constructors.
     */
    public Priority getPriority()
    {
        return Priority.MEDIUM;
    }
}
