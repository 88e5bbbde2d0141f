package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.ChainingStepConstructor;

import java.util.Set;

/**
 * Constructor for ConnectionSteps that chain upon other ConnectionSteps. That is,
 * a chaining ConnectionStep requires that all of its prerequisite ConnectionSteps
 * (a.k.a. diskward connection steps), (i.e., steps it chains to toward the source) have successfully executed
 * prior to the execution of the step.
 * 
 * @see ChainingConnectionStep
 * @see ConnectionStepConstructor
 */
interface ChainingConnectionStepConstructor<S extends StorageComponent, T extends StorageComponent>
 extends ConnectionStepConstructor,
   ChainingStepConstructor<S, T, ConnectionStep<S, ?>, ConnectionStep<T, ?>> {

    /**
     * Returns a ConnectionStep that connects the specified storageComponent and its diskwardComponents.
     * 
     * @param source the storage component for which a connection step is to be constructed
     * @param diskwardSteps the connection steps whose <code>sourceStorageComponents</code> represent the diskwardComponents
     *        (i.e., storage components the storage component has configuration dependencies upon), (i.e., structural
     *        dependencies on the data set snapshotPoint.
     * @param connectionParameters connect parameters needed to used to construct the step.
     * @return chaining connection step
     */
    ConnectionStep<S, ?> constructChainingStep(S source, Set<ConnectionStep<T, ?>> diskwardSteps,
                                               ConnectionStepParameters connectionParameters);
}
