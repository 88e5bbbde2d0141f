package com.soltevo.snapfile.restore.scope;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The task for calculating the scope of a restoration.
 * <p>
 * Inputs:
 * <ul>
 * <li>{@link #setRootStorageComponents(Set)}</li>
 * <li>{@link #setSnapPointGroup(SnapPointGroup)}</li>
 * <li>{@link #setRestoreParameters(RestoreStepParameters)}</li>
 * </ul>
 * <p>
 * Outputs:
 * <ul>
 * <li>{@link #getRestoreScopeCalculations()}</li>
 * </ul>
 * 
 */
@Scope("prototype")
@Component
public class CalculateRestoreScopeTask implements Task {

	/**
	 * Must be set before execute when graphing is enabled, because addAll below dereferences it.
	 */
	private Set<StorageComponent> rootStorageComponents;
	/**
	 * Must be set before execute; its revertible and non-revertible component sets are read
	 * unconditionally.
	 */
	private RestoreStepParameters restoreParameters;
	private SnapPointGroup snapPointGroup;
	@Autowired
	private RestoreScopeCalculator restoreScopeCalculator;
	@Autowired
	private GraphLogger graphLogger;
	private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;
	
	/**
	 * The three passes run in this order through the same calculator, so components named in more
	 * than one set are handled by each pass in turn.
	 */
	public void execute() throws Exception {
		
		// Storage components that are non-revertible get non-revertible scope.
		restoreScopeCalculator.updateRestoreScopeCalculations(RestoreScope.NON_REVERTIBLE, restoreParameters.getNonRevertibleStorageComponents(), null, restoreParameters);

		// Root storage components get full scope, per snap point when a snap point group is given.
		if (snapPointGroup != null) {
			// Roots are grouped by snap point, so each group is updated together with its own snap
			// point.
			for (Map.Entry<SnapPoint,Set<StorageComponent>> entry : snapPointGroup.findSnapPointsFor(rootStorageComponents).entrySet()) {
				restoreScopeCalculator.updateRestoreScopeCalculations(RestoreScope.FULL, entry.getValue(), entry.getKey(), restoreParameters);
			}
		}
		else {
			// With no snap point group, the roots are updated without a snap point, just like the
			// other two passes.
			restoreScopeCalculator.updateRestoreScopeCalculations(RestoreScope.FULL, rootStorageComponents, null, restoreParameters);
		}

		// Revertible storage components get revertible scope.
		restoreScopeCalculator.updateRestoreScopeCalculations(RestoreScope.REVERTIBLE, restoreParameters.getRevertibleStorageComponents(), null, restoreParameters);
		
		// Remember the restore scope calculations for use within other tasks.
		restoreScopeCalculations = restoreScopeCalculator.getRestoreScopeCalculations();

		// Optionally graph the restore scope.
		if (graphLogger.isEnabled()) {
			// A LinkedHashSet drops components listed in more than one set and keeps the order
			// roots, non-revertible, revertible.
			Set<StorageComponent> storageComponentsToGraph = new LinkedHashSet<StorageComponent>();
			storageComponentsToGraph.addAll(rootStorageComponents);
			storageComponentsToGraph.addAll(restoreParameters.getNonRevertibleStorageComponents());
			storageComponentsToGraph.addAll(restoreParameters.getRevertibleStorageComponents());
			graphLogger.log(new RestoreScopeGraphCreator(restoreScopeCalculations).createGraph(storageComponentsToGraph));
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
	public void setRestoreParameters(RestoreStepParameters restoreParameters) {
		this.restoreParameters = restoreParameters;
	}
	
	@TaskOutput
	public Map<StorageComponent, RestoreScopeCalculation> getRestoreScopeCalculations() {
		// Null until execute has completed.
		return restoreScopeCalculations;
	}
}
