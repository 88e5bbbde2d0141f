/*
 * Contract for building a restore step for a component of type S on top of diskward steps already
 * built for type T, checked first through canConstructChainingStep.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.ChainingStepConstructor;

import java.util.Set;

interface ChainingRestoreStepConstructor<S extends StorageComponent, T extends StorageComponent>
        extends RestoreStepConstructor, ChainingStepConstructor<S, T, RestoreStep<S, ?>, RestoreStep<T, ?>> {

    boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey);

    /**
     * The result wraps the given diskward steps.
     */
    RestoreStep<S, ?> constructChainingStep(ChainingRestoreStepConstructorKey<S> chainingRestoreStepConstructorKey,
            Set<RestoreStep<T, ?>> diskwardSteps);
}
