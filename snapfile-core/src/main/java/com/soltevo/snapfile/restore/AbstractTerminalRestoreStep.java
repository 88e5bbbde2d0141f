/*
 * Shared logic for leaf restore steps, which do the restore work themselves and have no diskward
 * steps. Each holds the restore scope calculations taken from its constructor key, keyed by
 * storage component. It reports unsatisfied restore mechanism requirements by visiting each of its
 * storage components with a private gatherer that reads those calculations. The chain-related
 * queries return fixed answers: terminal, lowest terminating priority, an empty child set, no
 * cascade and a node without children.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageComponentVisitor;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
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

/**
 * Base class for terminal restore steps that restore a collection of storage components.
 */
public abstract class AbstractTerminalRestoreStep<T extends StorageComponent, U extends AbstractRestoreStep>
    extends AbstractRestoreStep<T, U>
    implements TerminalRestoreStep<T, U>
{
    private final Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

    protected AbstractTerminalRestoreStep(final TerminalRestoreStepConstructorKey<T> terminalRestoreStepConstructorKey) {
        super(terminalRestoreStepConstructorKey);
        // Stores the key's map itself, not a copy. Only the key given at construction supplies it,
        // so keys merged in later through mergeWith add no calculations.
        this.restoreScopeCalculations = terminalRestoreStepConstructorKey.getRestoreScopeCalculations();
    }

    protected Map<StorageComponent, RestoreScopeCalculation> getRestoreScopeCalculations() {
        return restoreScopeCalculations;
    }

    public Map<StorageComponent, Set<RestoreMechanismRequirement>> getUnsatisfiedRestoreMechanismRequirements() {
        final Map<StorageComponent, Set<RestoreMechanismRequirement>> unsatisfiedRequirements = new HashMap<StorageComponent, Set<RestoreMechanismRequirement>>();
        for (final T storageComponent : getStorageComponents()) {
            // A fresh gatherer for each component keeps that component's set to what its own visit
            // found; sharing one gatherer would mix the requirements of different components.
            final UnsatisfiedRestoreMechanismRequirementGatherer gatherer = new UnsatisfiedRestoreMechanismRequirementGatherer(restoreScopeCalculations);
            gatherer.visit(storageComponent);
            // A component whose visit found nothing still gets an entry, mapped to an empty set.
            unsatisfiedRequirements.put(storageComponent, gatherer.getUnsatisfiedRestoreMechanismRequirements());
        }
        return unsatisfiedRequirements;
    }

    // Collects the unsatisfied requirements of every visited storage component that has a restore scope calculation.
    private static class UnsatisfiedRestoreMechanismRequirementGatherer extends StorageComponentVisitor {
        private final Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements = new HashSet<RestoreMechanismRequirement>();
        /**
         * Shared with the owning step rather than copied.
         */
        private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

        private UnsatisfiedRestoreMechanismRequirementGatherer(final Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
            this.restoreScopeCalculations = restoreScopeCalculations;
        }

        @Override
        protected boolean visitStorageComponent(final StorageComponent storageComponent) {
            final RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
            if (restoreScopeCalculation != null) {
                unsatisfiedRestoreMechanismRequirements.addAll(restoreScopeCalculation.getUnsatisfiedRestoreMechanismRequirements());
            }
            return true;
        }

        public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements() {
            return unsatisfiedRestoreMechanismRequirements;
        }
    }

    /**
     * Terminal restore steps by definition are never chaining steps.
     *
     * @return always true
     */
    public boolean isTerminal() {
        return true;
    }

    /**
     * Default implementation returns the lowest possible priority. A terminal step has no children, and therefore
     * will never terminate any other step.
     *
     * @return the lowest possible priority
     */
    public Priority getTerminatingPriority() {
        return Priority.lowest();
    }

    public Set<RestoreStep> getUntypedDiskwardSteps() {
        // Collections.emptySet is immutable, so a caller cannot add children to a terminal step
        // through this view.
        return Collections.emptySet();
    }

    /**
     * Listeners passed to prepare are still recorded by the base class before this hook runs; only
     * the cascade stops here.
     */
    @Override
    void cascadePrepare(final Set<StepListener> stepListeners) {
        // terminal steps have no diskward steps to cascade any args to.
    }

    public Node<RestoreStep> createNode(final NodeFactory<RestoreStep> nodeFactory) {
        // Contents list the absolute identifier of each storage component, including those merged
        // in.
        final List<String> contents = CollectionUtils.transform(getStorageComponents(), new ArrayList<String>(), new Transformer<T, String>()
        {
            public String transform(final T s) {
                return s.getAbsoluteIdentifier();
            }
        });
        // Passes null where a chaining step passes its child nodes, which makes this a leaf in the
        // built tree.
        return nodeFactory.create(
                this,
                Collections.singletonList(ClassUtils.getShortClassName(getClass())),
                contents,
                null,
                null);
    }
}
