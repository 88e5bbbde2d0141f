package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.steps.Step;

import java.util.Map;
import java.util.Set;

/**
 * Steps for connecting a component graph of storage components to a recover backup to a different device. A
 * connection step's generic type represents the type of storage component that the step is used for connecting.
 * 
 * Implementations of the {@link ConnectionStep} interface are able to process
 * the {@link StorageComponent} (<code>T</code>) defined by the type parameter.
 * <p>
 * Tasks a connection step needs to accomplish:
 * <ol>
 * <li>Create a node for this step
 * <li>Return the list of steps upon which this step is dependent. For a non-chaining step, this would always return an
 * empty list.
 * <li>Return the {@link TakenSnapshotBucket} to which this chain links.
 * <li>Take the step specific action that connects the source storage component.
 * </ol>
 * Implemented by both ordinary and {@link ChainingConnectionStep}s.
 * 
 * @see ConnectionStepConstructor
 */
public interface ConnectionStep<T extends StorageComponent, U> extends Step<T, U> {

    /**
     * Executes the overall connection step.
     * 
     * @param snapshot may not be <code>null</code>
     * @return the connected storage component, may not be <code>null</code>
     */
    public T execute(T snapshot);

    /**
     * Returns the set of connected storage components. This method is able to accept one or more storage components for
     * generality.
     * 
     * @return may not be <code>null</code>
     */
    public Set<T> getStorageComponents();

    /**
     * Returns the set of storage components processed by this step that were actually connected, as found by the
     * specified discovery session.
     * 
     * @param discoverySession the discovery session
     * @return the storage components actually connected
     */
    public Set<T> getStorageComponentsActuallyConnected(DiscoverySession discoverySession);

    /**
     * Returns the map of source storage components to the equivalent
     * {@link DefiniteIdentifier}s at connect time.
     * 
     * @return should not return null
     */
    public Map<T, DefiniteIdentifier<T>> getSourceComponentToConnectedIdentifiersMap();
    
    /**
     * Returns true iff the specified <code>discoveredStorageComponent</code> is the connected version of a
     * storage component this step was asked to connect.
     *
     * @param discoveredStorageComponent storage component whose identity is to be compared to that of candidate storage
     *        components in the chain, may not be <code>null</code>
     * @return true  if the specified <code>discoveredStorageComponent</code> is the connected version of a
     *         storage component this step was asked to connect.
     */
    public boolean didConnect(T discoveredStorageComponent);

    /**
     * Returns the snapshot bucket for this step, if any.
     * 
     * @return may return <code>null</code>
     */
    public TakenSnapshotBucket getSnapshotBucket();

    /**
     * Creates a node in the
     * {@link Step}
     * structure for this step. The
     * purpose is to decouple the step structure creation from the underlying node creation.
     * 
     * @param nodeFactory the node factory that creates nodes in the step structure
     */
    public Node<ConnectionStep> createNode(NodeFactory<ConnectionStep> nodeFactory);
}
