/*
 * Adds one snap point artifact to what OperationResult carries; it is null until
 * setSnapPointArtifact runs.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.soap.OperationResult;

/**
 * Turns off the FindBugs Se and Eq checks, with the same justification as the other result
 * classes.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"Se", "Eq"}, justification="Objects of this class are never serialized.")
public class SnapshotFilesResult extends OperationResult {
    private SnapPointArtifact snapPointArtifact;

	public SnapPointArtifact getSnapPointArtifact() {
		return snapPointArtifact;
	}

	public void setSnapPointArtifact(SnapPointArtifact snapPointArtifact) {
		this.snapPointArtifact = snapPointArtifact;
	}

}
