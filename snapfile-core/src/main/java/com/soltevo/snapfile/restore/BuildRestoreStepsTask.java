/*
 * Builds the restore step graph for a set of root storage components. It is a prototype-scoped
 * task, so each run gets its own inputs and result. The four task-input setters must be called
 * before execute. Execute gives the scope calculations to the factory, then builds the graph from
 * the roots, the snap point group and the parameters. When graph logging is enabled, the storage
 * component graph is logged before the build and the resulting step graph after it.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageComponentGraphCreator;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(value="prototype")
@Component
public class BuildRestoreStepsTask implements Task {

	private RestoreStepParameters restoreParameters;
	private SnapPointGroup snapPointGroup;
	private Set<StorageComponent> rootStorageComponents;
	private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

	@Autowired
	private RestoreStepGraphFactory stepFactory;
	@Autowired
	private GraphLogger graphLogger;

	private RestoreStepGraph restoreStepGraph;
	
	@Override
	public void execute() throws Exception {
		// The calculations are set on the factory instead of being passed to
		// createRestoreStepGraph, so this call has to come before the build.
		stepFactory.setRestoreScopeCalculations(restoreScopeCalculations);
		if(graphLogger.isEnabled()) {
			graphLogger.log(new StorageComponentGraphCreator().createGraph(rootStorageComponents));
		}
		restoreStepGraph = stepFactory.createRestoreStepGraph(rootStorageComponents, snapPointGroup, restoreParameters);
		if(graphLogger.isEnabled()) {
			graphLogger.log(restoreStepGraph.createGraph());
		}
	}

	@TaskInput
	public void setSnapPointGroup(SnapPointGroup snapPointGroup) {
		this.snapPointGroup = snapPointGroup;
	}

	@TaskInput
	public void setRootStorageComponents(Set<StorageComponent> rootStorageComponents) {
		this.rootStorageComponents = rootStorageComponents;
	}

	@TaskInput
	public void setRestoreScopeCalculations(Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
		this.restoreScopeCalculations = restoreScopeCalculations;
	}

	@TaskInput
	public void setRestoreParameters(RestoreStepParameters restoreParameters) {
		this.restoreParameters = restoreParameters;
	}

	@TaskOutput
	public RestoreStepGraph getRestoreStepGraph() {
		return restoreStepGraph;
	}
	
}
