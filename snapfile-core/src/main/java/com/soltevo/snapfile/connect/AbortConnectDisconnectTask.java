package com.soltevo.snapfile.connect;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.discovery.DiscoverySessionFactory;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A task that will disconnect any storage components left connected by an aborted connect.
 * The components actually connected by the steps of the injected ConnectionStepGraph are
 * discovered, and a disconnection graph is built and run for them.  Errors in individual
 * disconnection steps are logged and do not stop the remaining steps.
 *
 */
@Component
@Scope("prototype")
public class AbortConnectDisconnectTask implements Task {
    /**
     * Shared by all instances of this prototype-scoped task.
     */
    private static final NALogger logger = NALogger.getLogger(AbortConnectDisconnectTask.class);

    private ConnectionStepGraph connectionStepGraph;

    @Autowired private DiscoverySessionFactory discoverySessionFactory;
    @Autowired private DisconnectionStepGraphFactory disconnectionStepFactory;

    @Override
    public void execute() throws Exception {
        // One session serves both the search for connected components and the disconnection graph
        // built from them.
        DiscoverySession discoverySession = discoverySessionFactory.createDiscoverySession();
        Set<StorageComponent> rootStorageComponentsToDisconnect = buildRootComponentsToDisconnect(
            connectionStepGraph.getRootConnectionSteps(), discoverySession);
        logger.internal("Discovered connected root storage components: %s",
                        rootStorageComponentsToDisconnect);

        // Use the storage components actually discovered and create some
        // disconnection steps for them.
        DisconnectionStepGraph disconnectionStepGraph = disconnectionStepFactory
            .createDisconnectionStepGraph(rootStorageComponentsToDisconnect, discoverySession,
                                          false);
        // First prepare all steps
        for (DisconnectionStep<StorageComponent, ?> step :
            disconnectionStepGraph.getRootDisconnectionSteps()) {
            // Every root step is prepared before any is executed. A failed prepare is logged and
            // that step is still executed below.
            try {
                step.prepare();
            } catch (Exception e) {
                logger.warn(MsgKey.CONNECTION_ABORT_DISCONNECT_ERROR, e,
                            CollectionUtils.collectionToString(step.getStorageComponents()),
                            e.getLocalizedMessage());
            }
        }
        // Next execute all steps
        for (DisconnectionStep<StorageComponent, ?> step :
            disconnectionStepGraph.getRootDisconnectionSteps()) {
            // Each step is asked to disconnect all of its own components. A failure is logged and
            // the next step still runs.
            try {
                step.execute(step.getStorageComponents());
            } catch (Exception e) {
                logger.warn(MsgKey.CONNECTION_ABORT_DISCONNECT_ERROR, e,
                            CollectionUtils.collectionToString(step.getStorageComponents()),
                            e.getLocalizedMessage());
            }
        }
    }

    /*
     * Build the set of root components.
     */
    private Set<StorageComponent> buildRootComponentsToDisconnect(Collection<ConnectionStep>
                                                                      connectionSteps,
                                                                  DiscoverySession discoverySession) {
        // A set, so a component found by more than one step appears once.
        Set<StorageComponent> rootConnectedStorageComponents = new HashSet<StorageComponent>();
        // Recursion ends at steps that found components or are not chaining steps. A non-chaining
        // step that found nothing adds nothing.
        for (ConnectionStep step : connectionSteps) {
            // Find any connected components made by this step.
            Set<StorageComponent> connectedComponents =
                step.getStorageComponentsActuallyConnected(discoverySession);
            // If no components were found and this is a chaining connection step then look
            // for connected components among its diskward steps instead.
            if (connectedComponents.isEmpty() && step instanceof ChainingConnectionStep) {
                ChainingConnectionStep chainingConnectionStep = (ChainingConnectionStep)step;
                // The diskward result replaces the empty set, so lower steps are searched only
                // when the step above found nothing.
                connectedComponents =
                    buildRootComponentsToDisconnect(chainingConnectionStep.getUntypedDiskwardSteps(),
                                                    discoverySession);
            }
            rootConnectedStorageComponents.addAll(connectedComponents);
        }

        return rootConnectedStorageComponents;
    }

    /**
     * @param connectionStepGraph the connectionStepGraph to set
     */
    @TaskInput public void setConnectionStepGraph(ConnectionStepGraph connectionStepGraph) {
        // Must be set before execute(), which reads the graph without a null check.
        this.connectionStepGraph = connectionStepGraph;
    }
}
