/*
 * Base for terminal full-restore steps that copy data between alternate locations and storage
 * components. Each step starts with one location-to-component pair and grows as steps with the
 * same base location are merged into it. Execution hands the whole map to the subclass's copy in
 * one call. The step reports the alternate-location mechanism, plus one requirement naming the
 * base location for every destination component.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.snapfile.api.restore.AltLocationRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.AbstractTerminalFullRestoreStep;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructorKey;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class AltLocationCopyRestoreStep<S, D extends StorageComponent> extends AbstractTerminalFullRestoreStep<D, AltLocationCopyRestoreStep<S,D>> {

    /**
     * Keyed by AltLocation, so pairs with an equal location, base and use collapse into one entry
     * and the pair merged in last wins.
     */
    private final Map<AltLocation,D> copiesToMake;
    private final String baseAlternateLocation;

    public AltLocationCopyRestoreStep(
            TerminalRestoreStepConstructorKey<D> terminalRestoreStepConstructorKey,
            AltLocation alternateLocation,
            D dest
    ) {
        super(terminalRestoreStepConstructorKey);
        // Only the first location's base is kept; merges admit only steps whose base equals it, so
        // it holds for every pair in the map.
        this.baseAlternateLocation = alternateLocation.getBaseAlternateLocation();
        copiesToMake = new HashMap<AltLocation, D>();
        copiesToMake.put(alternateLocation, dest);
    }

    /**
     * All accumulated pairs reach copy in a single call, so a subclass can handle them as one
     * batch.
     */
    protected final void doExecute() {
        copy(copiesToMake);
    }

    protected abstract void copy(Map<AltLocation, D> copiesToMake);

    public Priority getExecutionPriority() {
        return Priority.LOW;
    }

    public Priority getTerminatingPriority() {
        return Priority.HIGH;
    }

    public boolean canMergeWith(Step<D, ?> step) {
        // A merge needs an instance of this step's own class (or a subclass of it) and an equal
        // base location; a different copy subclass with the same base stays separate.
        if (getClass().isInstance(step)) {
            AltLocationCopyRestoreStep<?,?> copyRestoreStep = (AltLocationCopyRestoreStep<?,?>)step;
            return baseAlternateLocation.equals(copyRestoreStep.baseAlternateLocation);
        }
        return false;
    }

    public void mergeWith(AltLocationCopyRestoreStep<S,D> step) {
        super.mergeWith(step);
        copiesToMake.putAll(step.copiesToMake);
    }

    public Set<RestoreMechanism> getRestoreMechanisms() {
        return Collections.singleton(RestoreMechanism.AlternateLocation);
    }

    public Map<StorageComponent, Set<RestoreMechanismRequirement>> getUnsatisfiedRestoreMechanismRequirements() {
        // One requirement set is shared by every destination, e.g. three merged copies under one
        // base give three map entries that point to the same singleton set.
        final Set<RestoreMechanismRequirement> requirement = Collections.<RestoreMechanismRequirement>singleton(new AltLocationRestoreMechanismRequirement(baseAlternateLocation));
        final Map<StorageComponent, Set<RestoreMechanismRequirement>> unsatisfiedRequirements = new HashMap<StorageComponent, Set<RestoreMechanismRequirement>>();
        for (D storageComponent : copiesToMake.values()) {
            unsatisfiedRequirements.put(storageComponent, requirement);
        }
        return unsatisfiedRequirements;
    }
}
