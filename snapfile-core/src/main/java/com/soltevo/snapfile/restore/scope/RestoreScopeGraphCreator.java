/*
 * Labels each node of a storage component graph with the restore scope computed for that
 * component. It reads a map of calculations built elsewhere.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageComponentGraphCreator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <code>RestoreScopeGraphCreator</code> represents a specialization of the
 * <code>StorageComponentGraphCreator</code> that simply captures the scope
 * calculated for each storage component.
 */
public class RestoreScopeGraphCreator extends StorageComponentGraphCreator {

    /**
     * The caller's map is stored by reference, so calculations added after construction still
     * appear in the graph.
     */
    private final Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

    public RestoreScopeGraphCreator(Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
        super("RestoreScopeGraph");
        this.restoreScopeCalculations = restoreScopeCalculations;
    }

    @Override
    protected List<String> getBottomContent(StorageComponent storageComponent) {
        RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
        // A component with no calculation, or one whose scope is still null, is shown as "UNKNOWN"
        // rather than failing.
        if (restoreScopeCalculation != null && restoreScopeCalculation.getScope() != null) {
            // RestoreScope does not override toString, so the label is the constant name, such as
            // "PARTIAL".
            return Collections.singletonList(restoreScopeCalculation.getScope().toString());
        } else {
            return Collections.singletonList("UNKNOWN");
        }
    }
}
