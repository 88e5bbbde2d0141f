/*
 * Executes the restore step graph, unless plan-only mode is set; planOnly defaults to false when
 * its setter is never called.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;

public class ExecuteRestoreStepsTask implements Task {

	private boolean planOnly;

	private RestoreStepGraph restoreStepGraph;
	
	@Override
	public void execute() throws Exception {
		if(planOnly) {
			return;
		}

		restoreStepGraph.execute();
	}

	@TaskInput
	public void setRestoreStepGraph(RestoreStepGraph restoreStepGraph) {
		this.restoreStepGraph = restoreStepGraph;
	}

	@TaskInput
	public void setPlanOnly(boolean planOnly) {
		this.planOnly = planOnly;
	}

}
