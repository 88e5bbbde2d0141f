/*
 * Result of a connect operation, carrying the connection artifact, the connect mappings and an
 * optional SnapFileError that the ClientAccessibleErrorContainer interface exposes to clients.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.ClientAccessibleErrorContainer;
import com.soltevo.common.flow.soap.OperationResult;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"Se", "Eq"}, justification="Objects of this class are never serialized.")
public class ConnectResult extends OperationResult implements ClientAccessibleErrorContainer<SnapFileError>{
	private ConnectionArtifact connectionArtifact;
	private ConnectMappings connectMappings;
	// Package-private with no modifier, so code in the api package can set the error directly as
	// well as through the setter.
	SnapFileError clientAccessibleError;
	
	public ConnectionArtifact getConnectionArtifact() {
		return connectionArtifact;
	}

	public void setConnectionArtifact(ConnectionArtifact connectionArtifact) {
		this.connectionArtifact = connectionArtifact;
	}

	public ConnectMappings getConnectMappings() {
		return connectMappings;
	}

	public void setConnectMappings(ConnectMappings connectMappings) {
		this.connectMappings = connectMappings;
	}

	// Returns null when no error has been set.
	@Override
	public SnapFileError getClientAccessibleError() {
		return clientAccessibleError;
	}

	public void setClientAccessibleError(SnapFileError clientAccessibleError) {
		this.clientAccessibleError = clientAccessibleError;
	}
}
