/*
 * Base for leaf restore steps that restore only a given list of extents. Every execute call runs
 * in full, with no once-only guard, and notifies each listener before and after doExecute. A throw
 * from doExecute skips the after notifications.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepListener;

public abstract class AbstractTerminalPartialRestoreStep<T extends StorageComponent, U extends AbstractTerminalPartialRestoreStep>
    extends AbstractTerminalRestoreStep<T, U>
    implements PartialRestoreStep<T, U>
{
    protected AbstractTerminalPartialRestoreStep(final TerminalRestoreStepConstructorKey<T> terminalRestoreStepConstructorKey) {
        super(terminalRestoreStepConstructorKey);
    }

    public final synchronized void execute(final ExtentList<T> extentList) {
        for (final StepListener stepListener : getStepListeners()) {
            stepListener.beforeExecute(this);
        }

        doExecute(extentList);

        for (final StepListener stepListener : getStepListeners()) {
            stepListener.afterExecute(this);
        }
    }

    /**
     * Package-private, so only subclasses in this package can supply the extent handling.
     */
    abstract void doExecute(ExtentList<T> extentList);
}
