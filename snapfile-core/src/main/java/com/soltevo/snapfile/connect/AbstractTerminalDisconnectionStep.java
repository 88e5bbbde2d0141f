package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * Superclass for terminal disconnection steps, i.e., steps that do not cascade to other disconnection steps.
 * <p>
 * Tasks a disconnect step needs to accomplish:
 * <ol>
 * <li>Determine which storage components still exist in the real storage hierarchy.</li>
 * <li>Perform the step specific action only for those existing components.</li>
 * </ol>
 */
public abstract class AbstractTerminalDisconnectionStep<T extends StorageComponent, U>
 extends AbstractDisconnectionStep<T, U> {

    AbstractTerminalDisconnectionStep(Set<T> connectedStorageComponents,
                                      DiscoverySession discoverySession) {
        super(connectedStorageComponents, discoverySession);
    }

    AbstractTerminalDisconnectionStep(T connectedStorageComponent,
                                      DiscoverySession discoverySession) {
        super(connectedStorageComponent, discoverySession);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    final void cascadePrepare(Set<StepListener> stepListeners) {
        // do nothing (no need to cascade)
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    final protected void doExecute(Set<T> storageComponents) {
        // Only components the discovery session still finds are acted on. Components already gone
        // are skipped without error.
        Set<T> existingStorageComponents = getExistingStorageComponents(storageComponents);
        // When nothing remains, doTerminalExecute is not called at all.
        if (!existingStorageComponents.isEmpty()) {
            doTerminalExecute(existingStorageComponents);
        }
    }

    /**
     * Called only with the existing components, and never with an empty set.
     */
    protected abstract void doTerminalExecute(Set<T> storageComponents);

    /**
     * {@inheritDoc}
     */
     public Node<DisconnectionStep> createNode(NodeFactory<DisconnectionStep> nodeFactory) {
         // Node contents are the absolute identifiers of the components this step disconnects.
         List<String> contents = (List<String>) CollectionUtils.transform(getStorageComponents(), new ArrayList<String>(),
                                                           new Transformer<T, String>() {
                                                               public String transform(T s) {
                                                                   return s.getAbsoluteIdentifier();
                                                               }
                                                           });
         // For an inner class the short name keeps the outer name, e.g.
         // "BaseDeviceDisconnectionStepConstructor.BaseDeviceDisconnectionStep".
         return nodeFactory.create(this, Collections.singletonList(ClassUtils.getShortClassName(getClass())),
                                   contents, null, null);
     }
}
