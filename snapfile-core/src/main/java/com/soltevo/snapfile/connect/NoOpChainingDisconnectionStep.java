/*
 * A generic chaining disconnection step that takes no action for its own components. It is used
 * for layers such as partitions and host volumes, whose disconnection is left to the diskward
 * steps they carry. Two no-op steps merge when the first component of each has the same run-time
 * class. Merging runs the parent's merge and then pools the component sets.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Step;

import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * A disconnection step which does nothing when executed. Useful when there is nothing to do for a particular storage
 * component during disconnection.
 */
class NoOpChainingDisconnectionStep<S extends StorageComponent, T extends StorageComponent> extends AbstractChainingDisconnectionStep<S, T, NoOpChainingDisconnectionStep<S, T>> {

    /**
     * Held explicitly because S is erased at run time; getStorageComponentClass returns it.
     */
    private final Class<S> storageComponentClass;

    public NoOpChainingDisconnectionStep(S storageComponent, Set<DisconnectionStep<T, ?>> diskwardSteps, DiscoverySession discoverySession, Class<S> storageComponentClass) {
        super(storageComponent, diskwardSteps, discoverySession);
        this.storageComponentClass = storageComponentClass;
    }

    @Override
    public boolean canMergeWith(Step<S, ?> step) {
        if (!(step instanceof NoOpChainingDisconnectionStep)) {
            return false;
        } else {
            NoOpChainingDisconnectionStep<S, ?> rhs = (NoOpChainingDisconnectionStep)step;
            // Compares the run-time class of each step's first component. For example, two
            // Partition steps merge, but a Partition step never merges with a HostVolume step.
            // Each step must hold at least one component, since next() throws
            // NoSuchElementException on an empty set.
            return new EqualsBuilder()
                    .append(getStorageComponents().iterator().next().getClass(), rhs.getStorageComponents().iterator().next().getClass())
                    .isEquals();
        }
    }

    @Override
    public void mergeWith(NoOpChainingDisconnectionStep<S, T> other) {
        // The parent class merges its own state first, and then the other step's components are
        // added to this step's set.
        super.mergeWith(other);
        getStorageComponents().addAll(other.getStorageComponents());
    }

    @Override
    protected Class<S> getStorageComponentClass() {
        return storageComponentClass;
    }
}
