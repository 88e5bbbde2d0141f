package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.PrioritizableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * <code>RestoreScopeCalculator</code> encapsulates the logic on determining the overall scope
 * of a restore operation, using the underlying <code>RestoreScopeCalculations</code> at each
 * <code>StorageComponent</code> to derive an overall calculation.
 * <p>
 * This class handles calculating the effective scope of a restore operation by walking the
 * tree of <code>StorageComponents</code> containing the component to be restored, and
 * updating the effective restore scope at each component based on the calculations for
 * the components underneath it.  The strategy for how scopes are merged and how
 * individual items affect the scope are all encapsulated within <code>RestoreScopeCalculation</code>
 * and are updated by the following algorithm:
 *
 * <ol>
 * <li>Construct RestoreScopeCalculation for the component to restore.</li>
 * <li>Use RestoreScopeCalculation.updateScope on the component to restore, with the
 * scope of a contained component of null.</li>
 * <li>For each component above the component to restore:
 *   <ol>
 *   <li>Use RestoreScopeCalculation.updateScope with a contained component of the last
 *   component in the trail (initially the component to restore), providing the scope
 *   of that contained component.</li>
 *   <li>For each containing component of that component:
 *     <ol>
 *     <li>Recursively perform step 2.2.</li>
 *     </ol>
 *   </li>
 *   </ol>
 * </ol>
 */
@Scope("operation")
@Component
class RestoreScopeCalculator {

    /**
     * Sorted once by priority at injection. A lookup takes the first constructor whose
     * canConstruct accepts the component.
     */
    private List<RestoreScopeCalculationConstructor> restoreScopeCalculationConstructors;
    /**
     * Holds one calculation per component for the life of this operation-scoped bean, so state
     * builds up across every call in an operation.
     */
    private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations = new HashMap<StorageComponent, RestoreScopeCalculation>();

    @Autowired
    void setRestoreScopeCalculationConstructors(Set<RestoreScopeCalculationConstructor> restoreScopeCalculationConstructorSet) {
        // The injected set is copied into a list so that it can be sorted.
        this.restoreScopeCalculationConstructors = new ArrayList<RestoreScopeCalculationConstructor>(restoreScopeCalculationConstructorSet);
        Collections.sort(this.restoreScopeCalculationConstructors, new PrioritizableComparator());
    }

    // Update the scope calculations for each component for which the scope has been updated by the interface.
    // In addition, certain scopes need to be propagated down the restore component graph as well.
    // Overall, this results in a combined RestoreScope value at the "root" of the restore.
    void updateRestoreScopeCalculations(RestoreScope restoreScope,
                                        Set<StorageComponent> storageComponents, SnapPoint snapPoint,
                                        RestoreStepParameters restoreStepParameters) {
        // Each component starts with an empty trail and no contained component. Calculations built
        // for earlier components are reused, so results accumulate across the whole set.
        for (StorageComponent storageComponent : storageComponents) {
            // Each component to restore gets the corresponding scope restore.
            // We pass in a null containedComponent because there isn't any.
            updateRestoreScopeCalculations(storageComponent, null, restoreScope, snapPoint, new ArrayList<StorageComponent>(), restoreStepParameters);
        }
    }

    private void updateRestoreScopeCalculations(StorageComponent componentToRestore,
                                                StorageComponent containedComponent,
                                                RestoreScope containedComponentScope,
                                                SnapPoint snapPoint,
                                                List<StorageComponent> storageComponentTrail,
                                                RestoreStepParameters restoreStepParameters) {
        // The component is added before updateScope runs, so the calculation sees itself as the
        // last element of the trail.
        storageComponentTrail.add(componentToRestore);

        RestoreScopeCalculation restoreScopeCalculation =
                lookupRestoreScopeCalculation(componentToRestore, restoreStepParameters);
        // Recursion stops at any component whose scope does not change, which also bounds the walk
        // where components are shared.
        boolean scopeChanged = restoreScopeCalculation.updateScope(containedComponent, containedComponentScope, snapPoint, storageComponentTrail, restoreScopeCalculations, restoreStepParameters);
        // If the scope changed, we also must get this into other contained components underneath.
        if (scopeChanged) {
            // Propagate the changed scope to our own components
            Set<? extends StorageComponent> diskwardComponents = componentToRestore.getDiskwardComponents();
            for (StorageComponent containerComponent : diskwardComponents) {
                // Each scope update may have a distinct storageComponentTrail from the
                // parent storage component
                List<StorageComponent> diskwardStorageComponentTrail = null;
                // With a single diskward component the trail list is shared and grows in place.
                // With several, each branch gets its own copy so that siblings never see each
                // other's components.
                if (diskwardComponents.size() == 1) {
                    diskwardStorageComponentTrail = storageComponentTrail;
                } else {
                    diskwardStorageComponentTrail = new ArrayList<StorageComponent>(storageComponentTrail);
                }
                // The next level receives this component's new overall scope, not the scope that
                // came in.
                updateRestoreScopeCalculations(containerComponent, componentToRestore, restoreScopeCalculation.getScope(), snapPoint, diskwardStorageComponentTrail, restoreStepParameters);
            }
        }
    }

    // Retrieves, or potentially creates a new RestoreScopeCalculation for a StorageComponent.
    // If one is created, in either case it will be remembered for later lookup.
    RestoreScopeCalculation lookupRestoreScopeCalculation(StorageComponent storageComponent,
                                                          RestoreStepParameters restoreStepParameters) {
        // The map is checked before the constructors so that a component's state survives across
        // updates.
        RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
        if (restoreScopeCalculation == null) {
            for (RestoreScopeCalculationConstructor restoreScopeCalculationConstructor : restoreScopeCalculationConstructors) {
                if (restoreScopeCalculationConstructor.canConstruct(storageComponent, restoreStepParameters)) {
                    restoreScopeCalculation =
                            restoreScopeCalculationConstructor.constructRestoreScopeCalculation(storageComponent, restoreStepParameters);
                    break;
                }
            }
            restoreScopeCalculations.put(storageComponent, restoreScopeCalculation);
        }
        // Spring's Assert throws IllegalArgumentException naming the component when no constructor
        // accepted it.
        Assert.notNull(restoreScopeCalculation, "No restore scope calculator defined for " + storageComponent);
        return restoreScopeCalculation;
    }

    // Provides complete access to the current calculations performed by the scope constructor.
    Map<StorageComponent, RestoreScopeCalculation> getRestoreScopeCalculations() {
        // Returns the live map, not a copy, so changes made through it affect later lookups.
        return restoreScopeCalculations;
    }
}
