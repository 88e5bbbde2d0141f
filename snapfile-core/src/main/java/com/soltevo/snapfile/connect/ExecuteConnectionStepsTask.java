/*
 * Flow task that runs a ConnectionStepGraph and wraps the resulting map of source to connected
 * components, with the backup copy id, in a Connection. It stores the serialized Connection as its
 * ConnectionArtifact output. When graph logging is on, the connected components are logged before
 * serialization.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.ConnectionArtifact;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This task executes a ConnectionStepGraph and outputs the resulting connection as a serialized ConnectionArtifact.
 */
@Scope("prototype")
@Component
public class ExecuteConnectionStepsTask implements Task {
	private ConnectionStepGraph connectionStepGraph;
	private Integer backupCopyId;

	@Autowired
	private ObjectSerializer objectSerializer;
	@Autowired
	private GraphLogger graphLogger;

	private ConnectionArtifact connectionArtifact;

	@Override
	public void execute() throws Exception {
		// Running the graph performs the clone and connect work. The returned map is keyed by each
		// root's source component.
		Map<StorageComponent, StorageComponent> rootStorageComponentMap = connectionStepGraph.execute();
		Connection connection = new Connection(rootStorageComponentMap, backupCopyId);
		
		if (graphLogger.isEnabled()) {
			graphLogger.log(new ConnectedStorageComponentGraphCreator(rootStorageComponentMap).createGraph(connection.getConnectedRootStorageComponents()));
		}
		
		// The artifact wraps what objectSerializer.write returns for the whole Connection,
		// including its root component map.
		connectionArtifact = new ConnectionArtifact(objectSerializer.write(connection));
	}

	@TaskInput
	public void setConnectionStepGraph(ConnectionStepGraph connectionStepGraph) {
		this.connectionStepGraph = connectionStepGraph;
	}

	@TaskInput
	public void setBackupCopyId(Integer backupCopyId) {
		this.backupCopyId = backupCopyId;
	}
	
	/**
	 * Null until execute has completed.
	 */
	@TaskOutput
	public ConnectionArtifact getConnectionArtifact() {
		return connectionArtifact;
	}
}
