package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepConstructor;

/**
 * Constructor for connection steps that determines whether or not the constructor can handle a specified storage
 * component type.
 * 
 * @see ConnectionStep
 * @see StepConstructor
 */
interface ConnectionStepConstructor extends StepConstructor {
    /**
     * Returns true if this constructor is able to construct a subclass of {@link ConnectionStep} that is able to
     * process a <code>storageComponent</code>.
     * 
     * @param storageComponent storage component to be tested
     * @param stepParameters connect parameters needed to used to construct the step.
     * @return true if this constructor is able to construct a subclass of {@link ConnectionStep} that is able to
     *         process a <code>storageComponent</code>.
     */

    boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters);

}
