package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A calculation holds mutable state for one component and receives an update from each of that
 * component's contained components. Only when updateScope reports a change does the calculator
 * push the new scope further down to the diskward components. The restoreScopeCalculations map
 * gives access to other components' calculations, such as those along the trail.
 */
public interface RestoreScopeCalculation {
    /**
     * @param containedComponent The component contained by the component for which you're updating
     * the scope calculation.  This parameter may be null if the containing component is the
     * "root" component and does not contain any of its own components.
     * @param containedComponentScope The containedComponent's scope.  Must be specified not null if
     * the containedComponent is not null.
     * @param snapPoint The snap point associated with the containedComponentScope parameter.
     * This may be null even if the containedComponent is not null, if the snap point is not relevant to the
     * restore scope.
     * @param storageComponentTrail Specifies the list of StorageComponents that led to the invocation.
     * This list also includes the storage component on which the restoreScopeCalculation is being
     * performed.
     * @return Returns true only if the scope was changed as a result of the update.
     *
     * A RestoreScopeCalculation represents the intermediate calculation at a storage component regarding
     * the level at which it permits (or may be reverted) for the purposes of a restore operation.
     */
    public boolean updateScope(
                                        StorageComponent containedComponent,
                                        RestoreScope containedComponentScope,
                                        SnapPoint snapPoint,
                                        List<StorageComponent> storageComponentTrail,
                                        Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
                                        RestoreStepParameters restoreStepParameters);

    /**
     * @return Returns the scope that applies to this particular calculation.
     */
    public RestoreScope getScope();

    /**
     * @return Returns the set of unsatisfied restore mechanism requirements contributed to the overall
     * restore operation.
     */
    public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements();
}
