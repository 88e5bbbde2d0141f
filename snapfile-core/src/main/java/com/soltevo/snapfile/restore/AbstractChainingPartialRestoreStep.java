/*
 * Base for chaining restore steps that act on a given list of extents rather than on whole
 * components. Unlike the full variant, execute has no once-only guard: each call notifies every
 * listener, runs doExecute on the list and notifies them again. Because execute is synchronized,
 * calls on one instance never overlap.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Set;

abstract class AbstractChainingPartialRestoreStep<T extends StorageComponent, U extends StorageComponent, V extends AbstractChainingPartialRestoreStep>
    extends AbstractChainingRestoreStep<T, U, V>
    implements PartialRestoreStep<T, V>
{
    AbstractChainingPartialRestoreStep(final ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey, final RestoreStep<U, ?> diskwardStep) {
        super(chainingRestoreStepConstructorKey, diskwardStep);
    }

    AbstractChainingPartialRestoreStep(final ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey, final Set<RestoreStep<U, ?>> diskwardSteps) {
        super(chainingRestoreStepConstructorKey, diskwardSteps);
    }

    public final synchronized void execute(final ExtentList<T> extentList) {
        for (final StepListener stepListener : getStepListeners()) {
            stepListener.beforeExecute(this);
        }

        // If this throws, the afterExecute loop is skipped for that call, so listeners see a
        // beforeExecute with no matching afterExecute.
        doExecute(extentList);

        for (final StepListener stepListener : getStepListeners()) {
            stepListener.afterExecute(this);
        }
    }

    abstract void doExecute(ExtentList<T> extentList);
}
