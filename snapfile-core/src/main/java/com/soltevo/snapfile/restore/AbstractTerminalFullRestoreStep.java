/*
 * Base for leaf restore steps that restore their storage components whole, at most once per
 * instance. execute notifies listeners, runs doExecute and notifies them again. The flag is set in
 * a finally block, so a failed first run still counts and later calls do not retry it.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepListener;

public abstract class AbstractTerminalFullRestoreStep<T extends StorageComponent, U extends AbstractTerminalFullRestoreStep>
    extends AbstractTerminalRestoreStep<T, U>
    implements FullRestoreStep<T, U>
{
    private boolean wasExecuted;

    protected AbstractTerminalFullRestoreStep(final TerminalRestoreStepConstructorKey<T> terminalRestoreStepConstructorKey) {
        super(terminalRestoreStepConstructorKey);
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
