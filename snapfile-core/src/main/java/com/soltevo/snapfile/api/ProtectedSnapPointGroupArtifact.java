/*
 * Snap point group artifact that always reports itself as protected, whatever its opaque string.
 */
package com.soltevo.snapfile.api;

public class ProtectedSnapPointGroupArtifact extends SnapPointGroupArtifact {
	public ProtectedSnapPointGroupArtifact() {
	}

	public ProtectedSnapPointGroupArtifact(String opaque) {
		super(opaque);
	}

	@Override
	public boolean isProtected() {
		return true;
	}
}
