package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>PassThroughRestoreScopeCalculation</code> represents a <code>RestoreScopeCalculation</code>
 * that is simply calculated by merging the scopes of the contained components.  Derivations of this
 * class are defined for any types of <code>StorageComponents</code> for which there's no restrictions
 * imposed by the system on a particular scope.
 * <p>
 * By default, simply merge the scopes of contained components.
 * </p>
 */
class PassThroughRestoreScopeCalculation extends AbstractRestoreScopeCalculation {

    /**
     * Keyed by contained component, so a repeat update from the same component replaces its
     * earlier scope rather than adding a second one.
     */
    private Map<StorageComponent, RestoreScope> containedComponentScopes = new HashMap<StorageComponent, RestoreScope>();

    protected PassThroughRestoreScopeCalculation() {
    }

    @Override
    protected RestoreScope recalculateScope(StorageComponent containedComponent,
                                            RestoreScope containedComponentScope,
                                            SnapPoint snapPoint,
                                            List<StorageComponent> storageComponentTrail,
                                            Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
                                            RestoreStepParameters restoreStepParameters) {
        // A root update with a null containedComponent is stored under a null key, which HashMap
        // allows, and it takes part in the merge.
        containedComponentScopes.put(containedComponent, containedComponentScope);
        return mergeContainedScopes();
    }

    /**
     * If no update has arrived yet, merging the empty collection gives FULL.
     */
    protected RestoreScope mergeContainedScopes() {
        return RestoreScope.merge(containedComponentScopes.values());
    }
}
