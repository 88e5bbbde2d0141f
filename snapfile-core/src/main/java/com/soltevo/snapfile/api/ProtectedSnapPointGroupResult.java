/*
 * Result of an operation on a protected snap point group, carrying the protected artifact that
 * identifies the group.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"Se", "Eq"}, justification="Objects of this class are never serialized.")
public class ProtectedSnapPointGroupResult extends OperationResult {
	// Typed as the protected subclass, so callers get an artifact whose isProtected is true
	// without a cast.
	private ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact;

	public ProtectedSnapPointGroupArtifact getProtectedSnapPointGroupArtifact() {
		return protectedSnapPointGroupArtifact;
	}

	public void setProtectedSnapPointGroupArtifact(ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact) {
		this.protectedSnapPointGroupArtifact = protectedSnapPointGroupArtifact;
	}

}
