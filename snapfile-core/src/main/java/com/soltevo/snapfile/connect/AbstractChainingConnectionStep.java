package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * A connection step that connects one type of StorageComponent to another type of
 * StorageComponent, and then passes along additional steps to create another set of connections to
 * another StorageComponent type. For example, this class might connect a
 * DiskRedundancyGroup to a StorageSubsystem component, and then chain an additional set
 * of steps to connect the DiskRedundancyGroup to another set of StorageComponents.
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
abstract class AbstractChainingConnectionStep<T extends StorageComponent,
    U extends StorageComponent,
    V extends AbstractChainingConnectionStep>
    extends AbstractConnectionStep<T, V>
    implements ChainingConnectionStep<T, U, V> {
    // Shared with the caller's set when one of the set-taking constructors is used.
    private Set<ConnectionStep<U, ?>> diskwardSteps;

    /**
     * Creates connection steps for storageComponents using zero or more chained connection steps.
     * @param storageComponent A storage component to which the chained connection steps will be
     * attached.
     * @param diskwardSteps One or more steps to attach to the provided StorageComponent.
     */
    AbstractChainingConnectionStep(T storageComponent, Set<ConnectionStep<U, ?>> diskwardSteps) {
        super(storageComponent);
        this.diskwardSteps = diskwardSteps;
    }

    /**
     * Creates connection step for storageComponent using a single chained connection step
     * @param storageComponent A storage component to which the chained connection steps will be
     *                          attached.
     * @param diskwardSteps a single step to attach to the storageComponent
     */
    AbstractChainingConnectionStep(T storageComponent, ConnectionStep<U, ?> diskwardSteps) {
        super(storageComponent);
        // The single-step constructors wrap the step in a new mutable set of their own.
        this.diskwardSteps = new HashSet<ConnectionStep<U, ?>>();
        this.diskwardSteps.add(diskwardSteps);
    }

    /**
     * a constructor which allows subclasses to directly assign the set of storage
     * components to connect as well as the chained connection steps
     * @param sourceStorageComponents set of components of the same type
     * @param diskwardSteps the connection steps to associate
     */
    AbstractChainingConnectionStep(Set<T> sourceStorageComponents,
                                   Set<ConnectionStep<U, ?>> diskwardSteps) {
        super(sourceStorageComponents);
        this.diskwardSteps = diskwardSteps;
    }

    /**
     * a constructor which allows subclasses to directly assign the set of storage
     * components to connect as well as a single chained connection step
     * @param sourceStorageComponents set of components of the same type
     * @param diskwardSteps the connection step to associate
     */
    AbstractChainingConnectionStep(Set<T> sourceStorageComponents,
                                   ConnectionStep<U, ?> diskwardSteps) {
        super(sourceStorageComponents);
        this.diskwardSteps = new HashSet<ConnectionStep<U, ?>>();
        this.diskwardSteps.add(diskwardSteps);
    }

    @Override public Set<ConnectionStep> getUntypedDiskwardSteps() {
        // A raw view of the same set, not a copy. Changes through either reference show in both.
        return (Set)diskwardSteps;
    }

    public Set<ConnectionStep<U, ?>> getDiskwardSteps() {
        return diskwardSteps;
    }

    ConnectionStep<U, ?> getDiskwardStep() {
        // Meant for steps built with exactly one diskward step.
        return CollectionUtils.getSingleMember(diskwardSteps);
    }

    /**
     * Returns the single snapshot bucket shared by all of the diskward steps.
     */
    @Override public TakenSnapshotBucket getSnapshotBucket() {
        // Equal buckets collapse in this set, so all diskward steps must share one bucket for a
        // single member to exist. The inherited hashCode() and equals() call this method, so they
        // also depend on the diskward steps.
        Set<TakenSnapshotBucket> snapshotBuckets = new HashSet<TakenSnapshotBucket>();
        for (ConnectionStep<U, ?> diskwardStep : diskwardSteps) {
            snapshotBuckets.add(diskwardStep.getSnapshotBucket());
        }
        return CollectionUtils.getSingleMember(snapshotBuckets);
    }

    @Override
    public boolean didConnect(T discoveredStorageComponent) {
        // The diskward components are checked only once this step's own connection is confirmed.
        boolean didConnect = super.didConnect(discoveredStorageComponent);

        if (!didConnect) {
            return false;
        }

        // Now see if the diskward steps actually connected.
        return didDiskwardStepsConnect((Set<U>) (Set) discoveredStorageComponent.getDiskwardComponents());
    }

     // Verifies that the discovered components from the discovery phase connected. This is
     // meant for subclasses to override when the steps chained to this step change dynamically
     // during discovery.
    protected boolean didDiskwardStepsConnect(Set<U> discoveredDiskwardComponents) {
        // Every diskward step must accept every discovered diskward component, and one rejection
        // returns false. With no diskward steps or no discovered components the result is true.
        for (ConnectionStep<U, ?> diskwardStep : getDiskwardSteps()) {
            for (U discoveredDiskwardComponent : discoveredDiskwardComponents) {
                if (!diskwardStep.didConnect(discoveredDiskwardComponent)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override public Node<ConnectionStep> createNode(final NodeFactory<ConnectionStep>
                                                         nodeFactory) {
        // Node contents are the absolute identifiers of the source components. Children are built
        // recursively from the diskward steps, so the node tree mirrors the step chain.
        List<String> contents =
            CollectionUtils.transform(getStorageComponents(),
                                      new ArrayList<String>(),
                                      new Transformer<T, String>() {
            @Override public String transform(T s) {
                return s.getAbsoluteIdentifier();
            }
        });
        List<Node<ConnectionStep>> children =
            CollectionUtils.transform(getUntypedDiskwardSteps(),
                                           new ArrayList<Node<ConnectionStep>>(),
                                           new Transformer<ConnectionStep, Node<ConnectionStep>>() {
                @Override public Node<ConnectionStep> transform(ConnectionStep s) {
                    return s.createNode(nodeFactory);
                }
            });
        return nodeFactory.create(this,
                                  Collections.singletonList(ClassUtils.getShortClassName(this.getClass())),
                                  contents,
                                  null,
                                  children);
    }
}
