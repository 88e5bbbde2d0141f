package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for disconnection steps whose responsibility is to break a connection in the model.
 * Registered StepListeners are notified before and after the disconnection work is done.
 *
 */
abstract class AbstractDisconnectionStep<T extends StorageComponent, U>
    implements DisconnectionStep<T, U> {
    private static final NALogger logger = NALogger.getLogger();

    /**
     * Shared with the caller's set when the set-taking constructor is used.
     */
    private Set<T> connectedStorageComponents;

    /**
     * Filled in a finally block in execute(), so components whose disconnect failed are also
     * treated as done and never retried.
     */
    private Set<T> storageComponentsDisconnected;

    private final DiscoverySession discoverySession;

    /** Listeners to notify for before/after disconnection. */
    private Set<StepListener> stepListeners;

    /** Flag for whether the prepare action has been performed. */
    private boolean wasPrepared;

    /**
     * Constructor.
     *
     * @param storageComponents Previously connected storage components associated with this step.
     * @param discoverySession session to use for discovery
     */
    AbstractDisconnectionStep(Set<T> storageComponents, DiscoverySession discoverySession) {
        this.connectedStorageComponents = storageComponents;
        this.storageComponentsDisconnected = new HashSet<T>();
        this.stepListeners = new HashSet<StepListener>();
        this.discoverySession = discoverySession;
    }

    /**
     * Constructor.
     *
     * @param storageComponent Previously connected storage component associated with this step.
     * @param discoverySession session to use for discovery
     */
    AbstractDisconnectionStep(T storageComponent, DiscoverySession discoverySession) {
        // The single-component constructor builds its own set.
        this.connectedStorageComponents = new HashSet<T>();
        this.connectedStorageComponents.add(storageComponent);
        this.storageComponentsDisconnected = new HashSet<T>();
        this.stepListeners = new HashSet<StepListener>();
        this.discoverySession  = discoverySession;
    }

    /**
     * Disconnection steps do not require any further initialization beyond their
     * constructors.
     */
    @Override
    public void init() {
    }

    /**
     * Returns the storage components previously connected via execution of the ConnectionStep
     * graph.
     *
     * @return Storage components associated with this step.
     */
    @Override
    public Set<T> getStorageComponents() {
        return this.connectedStorageComponents;
    }

    /**
     * Returns the storage component associated with this step.
     */
    T getStorageComponent() {
        // Meant for steps holding exactly one component.
        return CollectionUtils.getSingleMember(this.connectedStorageComponents);
    }

    /**
     * Given a set of discovered components, filter out any that no longer exist.
     * @param discoveredStorageComponents components to check
     * @return the components that still exist
     */
    protected Set<T> getExistingStorageComponents(Set<T> discoveredStorageComponents) {
        Set<T> existingStorageComponents = new HashSet<T>();

        // Each check is a separate existence query on the discovery session.
        for (T storageComponent : discoveredStorageComponents) {
            if (storageComponentExists(storageComponent)) {
                existingStorageComponents.add(storageComponent);
            } else {
                logger.debug(MsgKey.CONNECTION_NOT_DISCONNECTING_NOT_EXIST,
                             storageComponent.getAbsoluteIdentifier(),
                             storageComponent.getType().getName());
            }
        }

        return existingStorageComponents;
    }

    protected boolean storageComponentExists(T storageComponent) {
        // The identifier pairs the component's absolute identifier with the subclass's component
        // class.
        DefiniteIdentifier<T> id =
            new DefiniteIdentifier<T>(storageComponent.getAbsoluteIdentifier(),
                                      getStorageComponentClass());

        return getDiscoverySession().exists(id);
    }

    protected abstract Class<T> getStorageComponentClass();

    protected DiscoverySession getDiscoverySession() {
        return discoverySession;
    }

    /**
     * Prepares this step and its chained steps without additional listeners.
     */
    @Override
    public final synchronized void prepare() {
        // Registers no new listeners, but still cascades to chained steps and runs the one-time
        // action if needed.
        Set<StepListener> emptySet = Collections.emptySet();
        prepare(emptySet);
    }

    /**
     * Prepares this step and its chained steps.
     * @param stepListeners The parent step's listeners to register on this step.
     */
    @Override
    public final synchronized void prepare(Set<StepListener> stepListeners) {
        // NOTE: We must always add the listeners whether or not this step has been prepared.
        this.stepListeners.addAll(stepListeners);

        // Prepare the chained steps first, passing them a copy of our listeners.
        cascadePrepare(new HashSet<StepListener>(this.stepListeners));

        // Chained steps are prepared on every call so that newly added listeners reach them, while
        // the one-time action runs at most once. Because the flag is set in finally, a failed
        // action is not repeated.
        if (!wasPrepared) {
            try {
                doOneTimePrepareAction();
            } finally {
                wasPrepared = true;
            }
        }
    }

    /**
     * override this method to perform any one time prepare action required.
     */
    void doOneTimePrepareAction() {
        //  do nothing by default
    }

    /**
     * Comply with the method for cascading prepare.
     * @param stepListeners Step listeners that should listen to the chained steps.
     */
    abstract void cascadePrepare(Set<StepListener> stepListeners);

    /**
     * Executes this disconnection step for those of the given components that belong to this
     * step and have not been disconnected yet. When this step is executed, its StepListeners
     * are notified before and after the actual disconnect work.
     *
     * @param discoveredStorageComponents set of discovered storage components being removed
     */
    @Override
    public synchronized void execute(Set<T> discoveredStorageComponents) {
        Set<T> storageComponentsToDisconnect = new HashSet<T>();
        // Components that do not belong to this step, or that were already handled, are skipped
        // without notice.
        for (T storageComponent : discoveredStorageComponents) {
            // If this is not a component we are meant to disconnect then skip to the
            // next one.
            if (!getStorageComponents().contains(storageComponent)) {
                continue;
            }
            if (storageComponentsDisconnected.contains(storageComponent)) {
                // We have already disconnected this component, no need to do anything.
                continue;
            }
            storageComponentsToDisconnect.add(storageComponent);
        }

        // With nothing to disconnect, no listener is notified.
        if (!storageComponentsToDisconnect.isEmpty()) {
            try {
                // Notify my registered listeners - these may have registered at a different
                // step, but prepare() should have registered them all to this step.
                for (StepListener stepListener : stepListeners) {
                    // If a listener or doExecute() throws, afterExecute() is not called, but the
                    // components are still marked as disconnected below.
                    stepListener.beforeExecute(this);
                }

                doExecute(storageComponentsToDisconnect);

                // Notify my own registered listeners
                for (StepListener stepListener : stepListeners) {
                    stepListener.afterExecute(this);
                }
            } finally {
                storageComponentsDisconnected.addAll(storageComponentsToDisconnect);
            }
        }
    }

    protected abstract void doExecute(Set<T> storageComponents);

    /**
     * Default implementation that simply returns true if the two disconnection steps are equal
     */
    @Override
    public boolean canMergeWith(Step<T, ?> step) {
        // equals() is identity here, so by default a step can merge only with itself.
        return this.equals(step);
    }

    /**
     * A no-op; this matches canMergeWith(), which by default accepts only the same instance.
     */
    @Override
    public void mergeWith(U other) {
        // Nothing to merge by default; subclasses override this to merge their own data.
    }

    @Override
    public int hashCode() {
        // Identity hash, consistent with the identity equals() below.
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        return super.equals(object);
    }
}
