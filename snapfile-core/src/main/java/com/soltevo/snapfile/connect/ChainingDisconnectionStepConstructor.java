package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.ChainingStepConstructor;

import java.util.Set;

/**
 * Constructor for disconnection steps that chain upon other disconnection steps (i.e., are prerequisite for other
 * steps). That is, a chaining step requires that all of its prerequisite
 * disconnection steps (a.k.a. diskward disconnection steps) (i.e., steps toward the source) have
 * successfully executed prior to the execution of the step.
 * 
 * @see DisconnectionStepConstructor
 */
interface ChainingDisconnectionStepConstructor<S extends StorageComponent, T extends StorageComponent>
 extends DisconnectionStepConstructor, ChainingStepConstructor<S, T, DisconnectionStep<S,?>, DisconnectionStep<T,?>> {

    /**
     * Returns a DisconnectionStep that disconnects the specified sourceStorageComponent and its
     * diskwardSteps.
     * 
     * @param sourceStorageComponent the storage component for which a disconnection step is to be constructed
     * @param diskwardSteps the disconnection steps whose source storage components represent the diskward components
     *        (i.e., storage components the source storage component has configuration dependencies upon), (i.e.,
     *        structural dependencies on the data set snapshotPoint.
     * @param discoverySession the discovery session to use to find connected storage components
     */
    public DisconnectionStep<S, ?> constructChainingStep(S sourceStorageComponent,
                                                         Set<DisconnectionStep<T, ?>> diskwardSteps,
                                                         DiscoverySession discoverySession);

}
