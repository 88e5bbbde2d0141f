/*
 * Extracts the connection step graph from a restore step graph; setRestoreStepGraph must be called
 * before execute, and the result is read through getConnectionStepGraph.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.connect.ConnectionStepGraph;

public class BuildRestoreAbortDataTask implements Task {

	private RestoreStepGraph restoreStepGraph;
	private ConnectionStepGraph connectionStepGraph;
	
	@Override
	public void execute() throws Exception {
		connectionStepGraph = restoreStepGraph.extractConnectionStepGraph();
	}

	@TaskInput
	public void setRestoreStepGraph(RestoreStepGraph restoreStepGraph) {
		this.restoreStepGraph = restoreStepGraph;
	}

	@TaskOutput
	public ConnectionStepGraph getConnectionStepGraph() {
		return connectionStepGraph;
	}
	
}
