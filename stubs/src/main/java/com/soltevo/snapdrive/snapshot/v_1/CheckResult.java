/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.SnapshotLocator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * One check of a volume-based restore; subclasses carry the details of a failed check.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckResult", propOrder = {"status", "overridable", "specifiedSnapshot"})
@XmlSeeAlso({CIFSSharesCheckResult.class, ForeignNFSExportsCheckResult.class, InconsistentLunsCheckResult.class, MappedLunsCheckResult.class, NewLunsCheckResult.class, NewSnapshotCheckResult.class, NewSnapshotWithCloneCheckResult.class, NormalFilesCheckResult.class, RootVolumeCheckResult.class, SnapMirrorRelationshipsCheckResult.class, SnapVaultRelationshipsCheckResult.class, UnmappedLunsCheckResult.class})
public class CheckResult {
    protected CheckResultStatusType status;
    protected boolean overridable;
    protected SnapshotLocator specifiedSnapshot;

    public CheckResultStatusType getStatus() {
        return status;
    }

    public void setStatus(CheckResultStatusType value) {
        this.status = value;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable(boolean value) {
        this.overridable = value;
    }

    public SnapshotLocator getSpecifiedSnapshot() {
        return specifiedSnapshot;
    }

    public void setSpecifiedSnapshot(SnapshotLocator value) {
        this.specifiedSnapshot = value;
    }
}
