package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.StepListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * A disconnection step that disconnects from a chain of previously connected StorageComponents.
 * For example, a disconnection step may disconnect from a StorageSubsystem component and then
 * chain a list of steps to disconnect the disk drive redundancy groups previously connected to
 * the StorageSubsystem.
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
abstract class AbstractChainingDisconnectionStep<T extends StorageComponent,
    U extends StorageComponent, V extends AbstractChainingDisconnectionStep<T, U, ?>>
    extends AbstractDisconnectionStep<T, V> {
    // Each of these steps runs against the diskward components of this step's components. Held as
    // a set, so merging does not add a step that equals one already held.
    private Set<DisconnectionStep<U, ?>> diskwardSteps;

    /**
     * Creates disconnection steps for StorageComponents using zero or more chained disconnection steps.
     * @param connectedStorageComponents Previously connected storage components associated with
     * this step. All components in the set should represent the same type of component.
     * @param diskwardSteps One or more steps to attach to the provided component.
     * @param discoverySession session to use for discovery
     */
    AbstractChainingDisconnectionStep(Set<T> connectedStorageComponents,
                                      Set<DisconnectionStep<U, ?>> diskwardSteps,
                                      DiscoverySession discoverySession) {
        super(connectedStorageComponents, discoverySession);
        // The caller's set is kept, not copied; mergeWith later adds to that same set.
        this.diskwardSteps = diskwardSteps;
    }

    /**
     * Creates disconnection steps for StorageComponent using zero or more chained disconnection steps.
     * @param connectedStorageComponent Previously connected storage component associated with
     * this step.
     * @param diskwardSteps One or more steps to attach to the provided component.
     * @param discoverySession session to use for discovery
     */
    AbstractChainingDisconnectionStep(T connectedStorageComponent,
                                      Set<DisconnectionStep<U, ?>> diskwardSteps,
                                      DiscoverySession discoverySession) {
        super(connectedStorageComponent, discoverySession);
        this.diskwardSteps = diskwardSteps;
    }

    /**
     * Creates a disconnection step for StorageComponents using a chained disconnection step.
     * @param connectedStorageComponents Previously connected storage components associated with
     * this step. All components in the set should represent the same type of component.
     * @param diskwardStep A step to attach to the provided component.
     * @param discoverySession session to use for discovery.
     */
    AbstractChainingDisconnectionStep(Set<T> connectedStorageComponents,
                                      DisconnectionStep<U, ?> diskwardStep,
                                      DiscoverySession discoverySession) {
        super(connectedStorageComponents, discoverySession);
        // A fresh mutable set, so mergeWith can add to it.
        this.diskwardSteps = new HashSet<DisconnectionStep<U, ?>>();
        diskwardSteps.add(diskwardStep);
    }

    /**
     * Creates a disconnection step for a StorageComponent using a chained disconnection step.
     * @param connectedStorageComponent Previously connected storage component associated with
     * this step.
     * @param diskwardStep A step to attach to the provided component.
     * @param discoverySession session to use for discovery.
     */
    AbstractChainingDisconnectionStep(T connectedStorageComponent,
                                      DisconnectionStep<U, ?> diskwardStep,
                                      DiscoverySession discoverySession) {
        super(connectedStorageComponent, discoverySession);
        // A fresh mutable set, so mergeWith can add to it.
        this.diskwardSteps = new HashSet<DisconnectionStep<U, ?>>();
        diskwardSteps.add(diskwardStep);
    }

    // Raw view of the same set, for code that cannot name U; changes made through it reach this
    // step.
    public Set<DisconnectionStep> getUntypedDiskwardSteps() {
        return (Set)diskwardSteps;
    }

    Set<DisconnectionStep<U, ?>> getDiskwardSteps() {
        return diskwardSteps;
    }

    DisconnectionStep<U, ?> getDiskwardStep() {
        return CollectionUtils.getSingleMember(diskwardSteps);
    }

    /**
     * merge the diskward steps of the two disconnection steps.
     * @param step the disconnection step to merge into myself.
     */
    @Override public void mergeWith(V step) {
        super.mergeWith(step);

        // Runs after the base merge; the other step's diskward steps are added here, and its own
        // set is left unchanged.
        diskwardSteps.addAll(step.getDiskwardSteps());
    }

    @Override void cascadePrepare(Set<StepListener> stepListeners) {
        // The same listeners go to every chained step.
        for (DisconnectionStep<U, ?> diskwardStep : diskwardSteps) {
            diskwardStep.prepare(stepListeners);
        }
    }

    // Diskward components are collected once across all components being disconnected; the
    // unchecked cast assumes they are all of type U.
    @Override protected void doExecute(Set<T> storageComponents) {
        // Collect the diskward components of the components being disconnected.
        Set<U> connectedDiskwardComponents =
            (Set<U>)ModelUtils.collectDiskwardStorageComponents(storageComponents);

        // Now execute each diskwardStep with the connected components.
        for (DisconnectionStep<U, ?> diskwardStep : getDiskwardSteps()) {
            // Every diskward step gets the full collected set, not only the components it was
            // built for.
            diskwardStep.execute(connectedDiskwardComponents); // Disconnect my components
        }
    }

    @Override public Node<DisconnectionStep> createNode(final NodeFactory<DisconnectionStep>
                                                            nodeFactory) {
        // Node contents are the absolute identifiers of this step's components.
        List<String> contents =
            CollectionUtils.transform(getStorageComponents(),
                                      new ArrayList<String>(),
                                      new Transformer<T, String>() {
                                          @Override public String transform(T s) {
                                              return s.getAbsoluteIdentifier();
                                          }
                                      });
        // Children are built recursively, so the node tree mirrors the whole chain below this
        // step.
        List<Node<DisconnectionStep>> children =
            CollectionUtils.transform(getUntypedDiskwardSteps(),
                                      new ArrayList<Node<DisconnectionStep>>(),
                                      new Transformer<DisconnectionStep, Node<DisconnectionStep>>() {
                                          @Override public Node<DisconnectionStep> transform(DisconnectionStep s) {
                                              return s.createNode(nodeFactory);
                                          }
                                      });
        // Labelled with the short class name, e.g. a step of class x.y.VolumeStep shows as
        // "VolumeStep".
        return nodeFactory.create(this,
                                  Collections.singletonList(ClassUtils.getShortClassName(this.getClass())),
                                  contents,
                                  null,
                                  children);
    }
}
