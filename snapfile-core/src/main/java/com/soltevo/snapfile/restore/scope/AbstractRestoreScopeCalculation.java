package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A base implementation of {@link RestoreScopeCalculation} that provides common/handy functionality 
 * for subclasses.
 * 
 */
abstract class AbstractRestoreScopeCalculation implements RestoreScopeCalculation {
	
	/**
	 * Stays null until the first updateScope call; only recalculateScope's result is ever stored
	 * here.
	 */
	private RestoreScope scope;

	/**
	 * Final so that every subclass reports exactly the value stored by updateScope.
	 */
	public final RestoreScope getScope() {
		return scope;
	}
	
	public boolean updateScope(StorageComponent containedComponent, RestoreScope containedComponentScope, 
	        SnapPoint snapPoint, List<StorageComponent> storageComponentTrail, 
	        Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations, 
	        RestoreStepParameters restoreStepParameters) {
		// Kept only for the change check below.
		RestoreScope oldScope = scope;
		scope = recalculateScope(containedComponent, containedComponentScope, snapPoint, storageComponentTrail, restoreScopeCalculations, restoreStepParameters);
		// Identity comparison: a recalculated scope that is equal but a distinct object still
		// counts as a change.
		return scope != oldScope;
	}	
	
	/**
	 * Recalculates the restore scope for this component based on changes to the restore scope of a 
	 * component that is directly contained by this one.
	 * 
	 * @param containedComponent
	 * 		The contained component that had a scope change.
	 * @param containedComponentScope
	 * 		The new scope of the contained component.
	 * @param snapPoint
	 *      The snap point that the contained component is associated with.
	 * @param storageComponentTrail 
	 * 		The trail of storage components that contains this component.
	 * @param restoreScopeCalculations 
	 * 		The map of all restore scope calculations.
	 * @param restoreStepParameters
	 * 		The parameters for an entire restore step.
	 * @return
	 * 		The recalculated scope, which may or may not have changed.
	 */
	protected abstract RestoreScope recalculateScope(StorageComponent containedComponent, RestoreScope containedComponentScope,
	        SnapPoint snapPoint, List<StorageComponent> storageComponentTrail, 
	        Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations, 
	        RestoreStepParameters restoreStepParameters);

	/**
	 * Default for subclasses: no unsatisfied requirements. The returned set is immutable, so
	 * callers must not add to it.
	 */
	public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements() {
		return Collections.emptySet();
	}
	
	@Override
	public String toString() {
		// Requires updateScope to have run at least once, since scope starts out null.
		return scope.toString();
	}
}
