/*
 * Artifact subtype that identifies a connection by its opaque string.
 */
package com.soltevo.snapfile.api;

public class ConnectionArtifact extends Artifact {
	public ConnectionArtifact() {
	}

	public ConnectionArtifact(String opaque) {
		super(opaque);
	}
}
