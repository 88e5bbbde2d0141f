/*
 * Turns a failed NFS normal-files check on a volume into a restore requirement that carries the
 * reported file names and whether the check may be overridden.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.NormalFilesCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.NfsFilesVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class NfsFilesVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<NormalFilesCheckResult> {

    @Override
    protected Class<NormalFilesCheckResult> getCheckResultClass() {
        return NormalFilesCheckResult.class;
    }

    @Override
    protected RestoreMechanismRequirement construct(NormalFilesCheckResult checkResult, Snapshot snapshot, StorageComponentInfo volume) {
        // Copying into a HashSet drops repeated file names and any order the check reported.
        Set<String> fileNames = new HashSet<>(checkResult.getStrings().getValue().getString());
        return new NfsFilesVolumeRestoreMechanismRequirement(volume, checkResult.isOverridable(), fileNames);
    }

    /**
     * The factory sorts constructors by this priority, then picks the first one whose canConstruct
     * accepts a result.
     */
    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }
}
