package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.common.visitors.CloneStateSetterVisitor;
import com.soltevo.snapfile.discovery.DiscoveryResult;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.steps.Step;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.util.Assert;

/**
 * Base class for ConnectionSteps, whose responsibility is to establish a connection in the model.
 * Maintains a Map of source component T to DefiniteIdentifier of T to help identify which model
 * components were connected when this step was executed.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class AbstractConnectionStep<T extends StorageComponent,
    U extends AbstractConnectionStep>
    implements ConnectionStep<T, U> {
    private static final NALogger logger = NALogger.getLogger(AbstractConnectionStep.class);

    // Null until the first execute() and stays null if doExecute() throws.
    private Map<T, T> result;

    private Set<T> sourceStorageComponents;

    /**
     * Known identifiers of the connected objects, keyed by the source component.
     */
    private Map<T, DefiniteIdentifier<T>> sourceComponentToConnectedIdentifiersMap =
            new HashMap<T, DefiniteIdentifier<T>>();

    // Set in a finally block, so a failed doExecute() is never retried. Later calls then return
    // null.
    private boolean wasExecuted;

    /**
     * Constructor. Each subclass of AbstractConnectionStep instantiates a single ConnectionStep
     * that will potentially hold the merged versions of multiple steps.
     *
     * @param storageComponent The storage component to connect from
     */
    AbstractConnectionStep(T storageComponent) {
        // The single-component constructor builds its own mutable set, which mergeWith() may grow.
        sourceStorageComponents = new HashSet<T>();
        sourceStorageComponents.add(storageComponent);
    }

    /**
     * Constructs a connection step from a set of storage components.
     *
     * @param sourceStorageComponents Set of storage components
     */
    AbstractConnectionStep(Set<T> sourceStorageComponents) {
        // The caller's set is kept, not copied. mergeWith() adds to it, so the caller's set grows
        // as well.
        this.sourceStorageComponents = sourceStorageComponents;
    }

    /**
     * Populates the source component to connected identifiers map.
     */
    public void init() {
        // putAll keeps entries already added through addConnectedIdentifier(). A repeated source
        // key is overwritten by the generated identifier. didConnect() relies on this map being
        // filled.
        sourceComponentToConnectedIdentifiersMap
            .putAll(generateSourceComponentToConnectedIdentifiersMap());
    }

    abstract Map<T, DefiniteIdentifier<T>> generateSourceComponentToConnectedIdentifiersMap();

    /**
     * Starts the process of establishing a connection in the model, based on the storage
     * components that this step references.
     */
    @Override
    public synchronized T execute(T sourceStorageComponent) {
        // If the step was executed once the results are simply returned.
        if (!wasExecuted) {
            try {
                // One doExecute() covers every source component merged into this step. The lock
                // and flag keep it to one run even when execute() is called once per component.
                result = doExecute();
            } finally {
                wasExecuted = true;
            }
        }

        // Null for a component that is not a key of the result, as well as when doExecute()
        // failed.
        return (result != null) ? result.get(sourceStorageComponent) : null;
    }

    /**
     * executes the step, connecting the combined source storage components to their
     * counterparts.  This step will only be executed once, although the result will
     * be returned for each invocation of execute().
     * @return a map of the source component to the connected component.
     */
    protected abstract Map<T, T> doExecute();

    /**
     * Returns the TakenSnapshotBucket associated with this ConnectionStep.
     *
     * @return The TakenSnapshotBucket associated with this ConnectionStep
     */
    @Override
    public abstract TakenSnapshotBucket getSnapshotBucket();

    /**
     * By default this method only returns true if the two connection steps are equal.
     *
     * @param step ConnectionStep to check against this instance
     * @return True if step can be merged with this one, false otherwise
     */
    @Override
    public boolean canMergeWith(Step<T, ?> step) {
        // Equality uses only the source components and the snapshot bucket, so two steps of
        // different subclasses can still merge.
        return this.equals(step);
    }

    /**
     * Merges the provided step into this step by adding its storage components to
     * this step's storage components.
     */
    @Override
    public void mergeWith(U step) {
        // Add the provided step components to our list.
        this.getStorageComponents().addAll(step.getStorageComponents());
    }

    /**
     * Adds a connected identifier to sourceComponentToConnectedIdentifiersMap.
     * @param sourceStorageComponent the source component
     * @param connectedIdentifier the identifier of the component connected to it
     */
    protected void addConnectedIdentifier(T sourceStorageComponent,
                                          DefiniteIdentifier<T> connectedIdentifier) {
        // One identifier per source component; a later call replaces the earlier one.
        sourceComponentToConnectedIdentifiersMap.put(sourceStorageComponent, connectedIdentifier);
    }

    public Map<T, DefiniteIdentifier<T>> getSourceComponentToConnectedIdentifiersMap() {
        return sourceComponentToConnectedIdentifiersMap;
    }

    /**
     * Returns the source storage components for this step
     */
    @Override
    public Set<T> getStorageComponents() {
        return sourceStorageComponents;
    }

    /**
     * Returns the single storage component associated with this step.
     */
    T getSourceStorageComponent() {
        // Meant for steps holding exactly one source component, that is, steps not merged with
        // others.
        return CollectionUtils.getSingleMember(this.sourceStorageComponents);
    }

    @Override
    public int hashCode() {
        // The hash depends on the mutable source set. After a merge adds components, the step's
        // hash no longer matches the one it had when it was put into a hash-based collection.
        return new HashCodeBuilder()
                        .append(this.sourceStorageComponents)
                        .append(this.getSnapshotBucket())
                        .toHashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Also returns false for null.
        if (!(object instanceof AbstractConnectionStep)) {
            return false;
        }

        AbstractConnectionStep<?, ?> rhs = (AbstractConnectionStep) object;

        return new EqualsBuilder()
                        .append(this.sourceStorageComponents, rhs.sourceStorageComponents)
                        .append(this.getSnapshotBucket(), rhs.getSnapshotBucket())
                        .isEquals();
    }

    /**
     * Returns the actual Storage components connected by this step using the provided
     * DiscoverySession.  If no components are found then an empty set is returned. This method
     * is used by AbortConnectDisconnectTask to find the components to disconnect.
     * @param discoverySession Session to use for component discovery
     * @return Set of storage components connected by this step.
     */
    public Set<T> getStorageComponentsActuallyConnected(DiscoverySession discoverySession) {
        // Target StorageComponents possibly connected
        Set<T> discoveredComponents = discoverStorageComponentsPossiblyConnected(discoverySession);
        // Empty when nothing discovered passes didConnect().
        Set<T> componentsConnectedByThisStep = new HashSet<T>();

        // Check each possible target storage component to see if it connected.
        for (T discoveredComponent : discoveredComponents) {
            // Check each discovered storage component to see if it connected to any our source
            // storage components.
            if (didConnect(discoveredComponent)) {
                // This connection succeeded, so add the discovered component to the results.
                componentsConnectedByThisStep.add(discoveredComponent);
            }
        }

        return componentsConnectedByThisStep;
    }

    /**
     * Check to see if the provided discovered storage component did get connected during
     * the execute() phase.  This method does not do any discovery.
     * Subclasses that do not fill the connected identifiers map must override this method.
     *
     * @param discoveredStorageComponent the discovered component that was a candidate for
     *                                   connection.
     * @return true if the discovered component did connect, false otherwise.
     */
    public boolean didConnect(T discoveredStorageComponent) {
        // Spring's Assert throws IllegalArgumentException on an empty map. This fails fast for a
        // step whose init() added nothing, or for a subclass that records no identifiers and does
        // not override this method.
        Assert.notEmpty(sourceComponentToConnectedIdentifiersMap,
                        String.format("ConnectionStep subclass %s must override didConnect()",
                                      this.getClass()));

        // Iterate through the identifier map, looking for one that matches the discovered component.
        T sourceStorageComponent = lookupSourceStorageComponent(discoveredStorageComponent);

        return (sourceStorageComponent != null);
    }

    protected T lookupSourceStorageComponent(T connectedStorageComponent) {
        // Linear scan; the first matching entry wins. If several identifiers match, the HashMap
        // iteration order decides which source is returned.
        for (Map.Entry<T, DefiniteIdentifier<T>> connectedIdentifiersEntry : sourceComponentToConnectedIdentifiersMap
                        .entrySet()) {
            if (connectedIdentifiersEntry.getValue().identifies(connectedStorageComponent)) {
                return connectedIdentifiersEntry.getKey();
            }
        }

        return null;
    }

    protected Set<T> discoverStorageComponentsPossiblyConnected(DiscoverySession
                                                                    discoverySession) {
        Set<T> discoveredStorageComponents = new HashSet<T>();

        // Now see which other storage components this step possibly connected to the source
        // components using the connected identifiers.
        Collection<DefiniteIdentifier<T>> connectedIdentifiers =
            sourceComponentToConnectedIdentifiersMap.values();
        // Each identifier is discovered on its own, so one failure loses only that component.
        for (DefiniteIdentifier<T> connectedIdentifier : connectedIdentifiers) {
            // Try to discover all of the connected components.  If one fails, acknowledge the
            // exception, but continue to discover the rest of the connected components.
            try {
                DiscoveryResult<T> discoveryResult =
                    discoverySession.discover(Collections.singleton(connectedIdentifier));
                T discoveredStorageComponent = discoveryResult.find(connectedIdentifier);
                // An identifier that discovery cannot resolve is skipped, not reported.
                if (discoveredStorageComponent != null) {
                    // Found a component that this step might have connected.
                    discoveredStorageComponents.add(discoveredStorageComponent);
                }
            } catch (Exception e) {
                // Just log it and continue...
                logger.debug(MsgKey.CONNECTION_ABORT_DISCOVER_ERROR, e,
                             connectedIdentifier.getString(), e);
            }
        }

        // Mark the discovered components as clones.
        CloneStateSetterVisitor
            .setCloneState(discoveredStorageComponents, CloneState.CLONE, false);
        // Empty when no identifiers were recorded or none could be discovered.
        return discoveredStorageComponents;
    }
}
