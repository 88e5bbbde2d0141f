/*
 * Flow task that removes what a stored connection created. It takes the connection's connected
 * root components, builds a disconnection step graph over them and runs that graph. When graph
 * logging is on, it first logs both the connected components and the step graph.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This task removes all physical entities introduced by the connect operation.
 */
@Scope("prototype")
@Component
public class DisconnectTask implements Task {
	private Connection connection;

	/**
	 * Called with cloneSplitDestroyOperation set to false, so the factory opens a new discovery
	 * session from its own session factory.
	 */
	@Autowired
	private DisconnectionStepGraphFactory stepFactory;
	@Autowired
	private GraphLogger graphLogger;

	@Override
	public void execute() throws Exception {
		Set<StorageComponent> connectedRootStorageComponents = connection.getConnectedRootStorageComponents();
		
		if (graphLogger.isEnabled()) {
			graphLogger.log(new ConnectedStorageComponentGraphCreator(connection.getRootStorageComponentMap()).createGraph(connectedRootStorageComponents));
		}
		
		// Create DisconnectionStepGraph.
		DisconnectionStepGraph disconnectionStepGraph = stepFactory.createDisconnectionStepGraph(connectedRootStorageComponents, false);
		
		if (graphLogger.isEnabled()) {
			graphLogger.log(disconnectionStepGraph.createGraph());
		}

		// Execute DisconnectionStepGraph.			
		disconnectionStepGraph.execute();
	}

	@TaskInput
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
