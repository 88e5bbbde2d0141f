/*
 * Builds a new-snapshots requirement that lists the names of the snapshots reported by the check
 * result.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapdrive.snapshot.v_1.NewSnapshotCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.NewSnapshotsVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class NewSnapshotsVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<NewSnapshotCheckResult>
{
    protected Class<NewSnapshotCheckResult> getCheckResultClass()
    {
        return NewSnapshotCheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final NewSnapshotCheckResult checkResult, Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // Each SnapshotLocator contributes only its snapshot name, and the HashSet merges equal
        // names found on different volumes into one entry.
        final Set<String> snapshotNames = CollectionUtils.transform(checkResult.getSnapshotLocators().getValue().getSnapshotLocator(), new HashSet<String>(),
            new Transformer<SnapshotLocator, String>()
            {
                public String transform(SnapshotLocator snapshotLocator)
                {
                    return snapshotLocator.getSnapshotName();
                }
            });
        // volumeInfo describes the volume of the result's specified snapshot, not of the listed
        // snapshots.
        return new NewSnapshotsVolumeRestoreMechanismRequirement(volumeInfo, checkResult.isOverridable(), snapshotNames);
    }

    /**
     * MEDIUM priority, like the other type-specific constructors.
     */
    public Priority getPriority()
    {
        return Priority.MEDIUM;
    }
}
