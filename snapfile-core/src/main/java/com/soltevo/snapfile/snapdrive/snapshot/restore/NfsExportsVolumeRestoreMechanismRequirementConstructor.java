/*
 * Builds an NFS-exports requirement from a foreign-exports check result by merging its read,
 * read-write and root host lists into one set.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.common.v_1.ArrayOfstring;
import com.soltevo.snapdrive.snapshot.v_1.ForeignNFSExportsCheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.NfsExportsVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class NfsExportsVolumeRestoreMechanismRequirementConstructor extends AbstractVolumeRestoreMechanismRequirementConstructor<ForeignNFSExportsCheckResult>
{
    protected Class<ForeignNFSExportsCheckResult> getCheckResultClass()
    {
        return ForeignNFSExportsCheckResult.class;
    }

    protected RestoreMechanismRequirement construct(final ForeignNFSExportsCheckResult checkResult, Snapshot snapshot, final StorageComponentInfo volumeInfo)
    {
        // A host that appears in several lists, for example both read and root, is stored once,
        // and the list it came from is not kept.
        Set<String> exportNames = new HashSet<String>();
        addHosts(exportNames, checkResult.getForeignNFSExports().getValue().getReadHosts());
        addHosts(exportNames, checkResult.getForeignNFSExports().getValue().getReadWriteHosts());
        addHosts(exportNames, checkResult.getForeignNFSExports().getValue().getRootHosts());

        return new NfsExportsVolumeRestoreMechanismRequirement(volumeInfo, checkResult.isOverridable(), exportNames);
    }

    private void addHosts(Set<String> dest, ArrayOfstring src)
    {
        // A missing host list is skipped, so any of the three lists may be absent.
        if (src != null)
            dest.addAll(src.getString());
    }

    /**
     * MEDIUM, matching the other type-specific constructors.
     */
    public Priority getPriority()
    {
        return Priority.MEDIUM;
    }
}
