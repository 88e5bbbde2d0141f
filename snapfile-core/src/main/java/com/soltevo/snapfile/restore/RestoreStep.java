package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Map;
import java.util.Set;

/**
 * The {@code RestoreStep} interface represents a generic step taken to perform the restore process
 * for a {@link StorageComponent}.
 * 
 * @param <T> The type of {@link StorageComponent}.
 * @param <U> The result from executing the restore step.
 */
public interface RestoreStep<T extends StorageComponent, U> extends Step<T, U> {
    /**
     * Prepares the {@link RestoreStep} for execution.
     */
    void prepare();

    /**
     * Prepares the {@link RestoreStep} for execution.
     * 
     * @param stepListeners The step listeners.
     */
    void prepare(Set<StepListener> stepListeners);

    /**
     * @return The priority assigned to execution stage for this {@link RestoreStep}.
     */
    Priority getExecutionPriority();

    /**
     * @return The priority assigned to the terminating stage for this {@link RestoreStep}.
     */
    Priority getTerminatingPriority();

    /**
     * @return A set containing all {@link StorageComponent}s which underly this {@link RestoreStep}.
     */
    Set<T> getStorageComponents();

    /**
     * @return A set containing all of the {@link RestoreMechanism}s used to restore the
     *         {@link StorageComponent}s underlying this {@link RestoreStep}.
     */
    Set<RestoreMechanism> getRestoreMechanisms();

    /**
     * @return A map whose keys are the {@link StorageComponent}s underlying this {@link RestoreStep}
     *         and whose values are their unsatisfied {@link RestoreMechanismRequirement}s.
     */
    Map<StorageComponent, Set<RestoreMechanismRequirement>> getUnsatisfiedRestoreMechanismRequirements();

    /**
     * @return {@code true} if this is a terminating {@link RestoreStep}; otherwise {@code false}.
     */
    boolean isTerminal();

    /**
     * @return {@code true} if this {@link RestoreStep} is a {@link ChainingRestoreStep}; otherwise
     *         {@code false}.
     */
    boolean isChaining();

    /**
     * Creates a node for this restore step and all diskward restore steps.
     * 
     * @param nodeFactory The factory used to create the nodes.
     * @return A node for this restore step and all diskward restore steps.
     */
    Node<RestoreStep> createNode(NodeFactory<RestoreStep> nodeFactory);
}
