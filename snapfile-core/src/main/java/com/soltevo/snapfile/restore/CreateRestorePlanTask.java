/*
 * Turns a restore step graph into a RestorePlan by calling plan without executing any step; the
 * plan stays null until execute runs.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.restore.RestorePlan;

public class CreateRestorePlanTask implements Task {
	
	private RestoreStepGraph restoreStepGraph;
	
	private RestorePlan restorePlan;

	@Override
	public void execute() throws Exception {
		restorePlan = restoreStepGraph.plan();
	}

	@TaskInput
	public void setRestoreStepGraph(RestoreStepGraph restoreStepGraph) {
		this.restoreStepGraph = restoreStepGraph;
	}
	
	@TaskOutput
	public RestorePlan getRestorePlan(){
		return restorePlan;
	}
	
}
