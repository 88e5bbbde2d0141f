/*
 * Base for chaining restore steps that restore all of their storage components at once, at most
 * one time per instance. The final execute method calls beforeExecute on each listener, then the
 * subclass's doExecute, then afterExecute on each listener. The listeners are the ones gathered by
 * prepare, so prepare must run first for any listener to hear of the step.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Set;

public abstract class AbstractChainingFullRestoreStep<T extends StorageComponent, U extends StorageComponent, V extends AbstractChainingFullRestoreStep>
    extends AbstractChainingRestoreStep<T, U, V>
    implements FullRestoreStep<T, V>
{
    /**
     * Set in a finally block, so it becomes true after the first execute even when a listener or
     * doExecute throws; every later call then does nothing, so a failed run is never retried.
     */
    private boolean wasExecuted;

    protected AbstractChainingFullRestoreStep(final ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey, final RestoreStep<U, ?> diskwardStep) {
        super(chainingRestoreStepConstructorKey, diskwardStep);
    }

    protected AbstractChainingFullRestoreStep(final ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey, final Set<RestoreStep<U, ?>> diskwardSteps) {
        super(chainingRestoreStepConstructorKey, diskwardSteps);
    }

    public final synchronized void execute() {
        if (!wasExecuted) {
            try {
                for (final StepListener stepListener : getStepListeners()) {
                    stepListener.beforeExecute(this);
                }

                doExecute();

                for (final StepListener stepListener : getStepListeners()) {
                    stepListener.afterExecute(this);
                }
            } finally {
                wasExecuted = true;
            }
        }
    }

    protected abstract void doExecute();
}
