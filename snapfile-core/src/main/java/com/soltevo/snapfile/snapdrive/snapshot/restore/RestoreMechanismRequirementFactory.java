/*
 * Converts failed check results into restore requirements by handing each one to a matching
 * constructor. Spring injects every constructor bean and the setter sorts them by priority. Lookup
 * then returns the first constructor in that order that accepts the result, so priority decides
 * when several could accept it.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.CheckResult;
import com.soltevo.snapdrive.snapshot.v_1.CheckResultStatusType;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.steps.PrioritizableComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreMechanismRequirementFactory {

    /**
     * Filled and sorted only by the setter; if the setter never runs, this stays null and lookup
     * throws NullPointerException.
     */
    private List<RestoreMechanismRequirementConstructor> restoreMechanismRequirementConstructors;

    public Set<RestoreMechanismRequirement> createUnsatisfiedRestoreMechanismRequirements(
            Collection<CheckResult> checkResults, Set<Snapshot> snapshots) {
        Set<RestoreMechanismRequirement> unsatisfiedRequirements = new HashSet<>();
        for (CheckResult checkResult : checkResults) {
            // Results with SUCCESS status produce nothing; any other status, including null, needs
            // a constructor.
            if (!CheckResultStatusType.SUCCESS.equals(checkResult.getStatus())) {
                RestoreMechanismRequirementConstructor constructor = lookupConstructor(checkResult);
                unsatisfiedRequirements.add(constructor.construct(checkResult, snapshots));
            }
        }
        return unsatisfiedRequirements;
    }

    private RestoreMechanismRequirementConstructor lookupConstructor(CheckResult checkResult) {
        for (RestoreMechanismRequirementConstructor constructor : restoreMechanismRequirementConstructors) {
            if (constructor.canConstruct(checkResult)) {
                return constructor;
            }
        }
        // A failed result that no constructor accepts aborts the whole call, so no partial set is
        // returned.
        throw new SnapDriveException("Unknown CheckResult " + checkResult);
    }

    @Autowired
    public void setRestoreMechanismRequirementConstructors(
            Set<RestoreMechanismRequirementConstructor> restoreMechanismRequirementConstructors) {
        this.restoreMechanismRequirementConstructors = new ArrayList<RestoreMechanismRequirementConstructor>(
                restoreMechanismRequirementConstructors);
        // The injected Set has no order, so it is copied into a list that can be sorted.
        Collections.sort(this.restoreMechanismRequirementConstructors, new PrioritizableComparator());
    }

}
