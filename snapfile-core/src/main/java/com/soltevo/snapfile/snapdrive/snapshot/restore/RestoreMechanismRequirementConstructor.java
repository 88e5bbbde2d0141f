/*
 * Contract the factory relies on: canConstruct says whether an implementation handles a given
 * check result, and construct builds the requirement from that result and the snapshots.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.snapdrive.snapshot.v_1.CheckResult;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.steps.Prioritizable;

import java.util.Set;

public interface RestoreMechanismRequirementConstructor extends Prioritizable {

    boolean canConstruct(CheckResult checkResult);

    RestoreMechanismRequirement construct(CheckResult checkResult, Set<Snapshot> snapshots);
}
