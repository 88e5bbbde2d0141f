/*
 * Adds one snap point group artifact to what OperationResult already carries; the artifact stays
 * null until setSnapPointGroupArtifact is called.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.soap.OperationResult;

/**
 * Turns off the FindBugs Se and Eq checks for this class, on the stated ground that instances are
 * never serialized.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"Se", "Eq"}, justification="Objects of this class are never serialized.")
public class SnapPointGroupResult extends OperationResult {
    private SnapPointGroupArtifact snapPointGroupArtifact;

    public SnapPointGroupArtifact getSnapPointGroupArtifact() {
        return snapPointGroupArtifact;
    }

    public void setSnapPointGroupArtifact(SnapPointGroupArtifact snapPointGroupArtifact) {
        this.snapPointGroupArtifact = snapPointGroupArtifact;
    }
}
