/*
 * Shared logic for restore steps that pass their work on to a set of diskward steps, forming a
 * tree that ends in terminal steps. Queries for restore mechanisms, unsatisfied requirements and
 * terminating priority combine the answers of the diskward steps, which ask their own in turn, so
 * each result comes up from the terminal leaves. Preparation follows the same path: cascadePrepare
 * hands the gathered listeners to every diskward step. createNode mirrors the tree by building a
 * node for each step, with child nodes for its diskward steps.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.StepListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

public abstract class AbstractChainingRestoreStep<T extends StorageComponent, U extends StorageComponent, V extends AbstractChainingRestoreStep>
    extends AbstractRestoreStep<T, V>
    implements ChainingRestoreStep<T, U, V>
{
    private Set<RestoreStep<U, ?>> diskwardSteps;

    /**
     * Keeps the caller's set itself rather than a copy, so later changes to that set change this
     * step's children.
     */
    protected AbstractChainingRestoreStep(final ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey, final Set<RestoreStep<U, ?>> diskwardSteps) {
        super(chainingRestoreStepConstructorKey);
        this.diskwardSteps = diskwardSteps;
    }

    protected AbstractChainingRestoreStep(final ChainingRestoreStepConstructorKey<T> chainingRestoreStepConstructorKey, final RestoreStep<U, ?> diskwardStep) {
        super(chainingRestoreStepConstructorKey);
        // Builds a one-element set, which is the shape the single-member getters below rely on.
        diskwardSteps = new HashSet<RestoreStep<U, ?>>();
        diskwardSteps.add(diskwardStep);
    }

    /**
     * The returned set is the live field, so adding to it adds children to this step.
     */
    @SuppressWarnings("unchecked")
    public Set<RestoreStep> getUntypedDiskwardSteps() {
        return (Set<RestoreStep>) (Set<?>) diskwardSteps; // Specifying types cleverly so we can reinterpret rather than recreate the set
    }

    protected Set<RestoreStep<U, ?>> getDiskwardSteps() {
        return diskwardSteps;
    }

    protected Set<FullRestoreStep<U, ?>> getDiskwardStepsAsFull() {
        // Casts each child to FullRestoreStep and collects the results into a new set. The raw
        // cast is checked at run time, so every child must be a full step or a ClassCastException
        // follows.
        return CollectionUtils.transform(diskwardSteps, new HashSet<FullRestoreStep<U, ?>>(), new Transformer<RestoreStep<U, ?>, FullRestoreStep<U, ?>>()
        {
            @SuppressWarnings("unchecked")
            public FullRestoreStep<U, ?> transform(final RestoreStep<U, ?> s) {
                return (FullRestoreStep) s;
            }
        });
    }

    protected Set<PartialRestoreStep<U, ?>> getDiskwardStepsAsPartial() {
        // Works like the full variant above, but each child must be a PartialRestoreStep.
        return CollectionUtils.transform(diskwardSteps, new HashSet<PartialRestoreStep<U, ?>>(), new Transformer<RestoreStep<U, ?>, PartialRestoreStep<U, ?>>()
        {
            @SuppressWarnings("unchecked")
            public PartialRestoreStep<U, ?> transform(final RestoreStep<U, ?> s) {
                return (PartialRestoreStep) s;
            }
        });
    }

    /**
     * Meant for steps built around one diskward step, as with the single-step constructor.
     */
    protected RestoreStep<U, ?> getDiskwardStep() {
        return CollectionUtils.getSingleMember(diskwardSteps);
    }

    protected FullRestoreStep<U, ?> getDiskwardStepAsFull() {
        return (FullRestoreStep) CollectionUtils.getSingleMember(diskwardSteps);
    }

    protected PartialRestoreStep<U, ?> getDiskwardStepAsPartial() {
        return (PartialRestoreStep) CollectionUtils.getSingleMember(diskwardSteps);
    }

    public Set<RestoreMechanism> getRestoreMechanisms() {
        final Set<RestoreMechanism> restoreMechanisms = new HashSet<RestoreMechanism>();
        for (final RestoreStep<U, ?> diskwardStep : getDiskwardSteps()) {
            restoreMechanisms.addAll(diskwardStep.getRestoreMechanisms());
        }
        return restoreMechanisms;
    }

    public Map<StorageComponent, Set<RestoreMechanismRequirement>> getUnsatisfiedRestoreMechanismRequirements() {
        final Map<StorageComponent, Set<RestoreMechanismRequirement>> unsatisfiedRequirements = new HashMap<StorageComponent, Set<RestoreMechanismRequirement>>();
        for (final RestoreStep<U, ?> restoreStep : getDiskwardSteps()) {
            // With putAll, a later child's entry replaces an earlier one for the same component,
            // and the order of children follows the set's iteration order.
            unsatisfiedRequirements.putAll(restoreStep.getUnsatisfiedRestoreMechanismRequirements());
        }
        return unsatisfiedRequirements;
    }

    /**
     * Chaining restore steps by definition are never terminal.
     *
     * @return always false
     */
    public boolean isTerminal() {
        return false;
    }

    /**
     * Default implementation recursively finds the highest terminating priority through the diskward steps.
     *
     * @return the highest terminating priority of the diskward steps; the lowest priority otherwise
     */
    public Priority getTerminatingPriority() {
        Priority terminatingPriority = Priority.lowest();
        for (final RestoreStep<U, ?> diskwardStep : diskwardSteps) {
            // Example: children reporting MEDIUM and the lowest priority give MEDIUM, since each
            // step of the fold keeps the larger of the two.
            terminatingPriority = Priority.max(terminatingPriority, diskwardStep.getTerminatingPriority());
        }
        return terminatingPriority;
    }

    @Override
    void cascadePrepare(final Set<StepListener> stepListeners) {
        for (final RestoreStep<U, ?> diskwardStep : diskwardSteps) {
            // Each child's prepare records the listeners, cascades them further down and runs its
            // one-time action on its first call. One prepare at the root therefore reaches the
            // whole tree.
            diskwardStep.prepare(stepListeners);
        }
    }

    public Node<RestoreStep> createNode(final NodeFactory<RestoreStep> nodeFactory) {
        // Node contents are the absolute identifiers of every storage component merged into this
        // step.
        final List<String> contents = CollectionUtils.transform(getStorageComponents(), new ArrayList<String>(), new Transformer<T, String>()
        {
            public String transform(final T s) {
                return s.getAbsoluteIdentifier();
            }
        });
        // Recurses into each child, so the returned node carries the whole subtree below this
        // step.
        final List<Node<RestoreStep>> children = CollectionUtils.transform(getUntypedDiskwardSteps(), new ArrayList<Node<RestoreStep>>(), new Transformer<RestoreStep, Node<RestoreStep>>()
        {
            public Node<RestoreStep> transform(final RestoreStep s) {
                return s.createNode(nodeFactory);
            }
        });
        return nodeFactory.create(
                this,
                Collections.singletonList(ClassUtils.getShortClassName(getClass())),
                contents,
                null,
                children);
    }
}
