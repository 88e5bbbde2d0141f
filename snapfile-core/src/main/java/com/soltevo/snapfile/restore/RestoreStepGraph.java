package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestorePlan;
import com.soltevo.snapfile.api.restore.StorageComponentRestorePlan;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.connect.ConnectionStep;
import com.soltevo.snapfile.connect.ConnectionStepGraph;
import com.soltevo.snapfile.graph.Graph;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageComponentVisitor;
import com.soltevo.snapfile.steps.Priority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.springframework.util.Assert;

/**
 * A {@link RestoreStepGraph} contains a collection {@link RestoreStep}s that can be executed.
 */
public class RestoreStepGraph {
    /**
     * Copied and wrapped at construction, so later changes to the caller's set do not reach this
     * graph.
     */
    private final Set<RestoreStep> rootRestoreSteps;
    private RestorePlan restorePlan;

    /**
     * A visitor to traverse a {@link StorageComponent} graph and collect all unsatisfied
     * {@link RestoreMechanismRequirement}s from the {@link StorageComponent}s in that graph.
     */
    private static class DiskwardUnsatisfiedRestoreMechanismRequirementGatherer extends
            StorageComponentVisitor {
        private final Map<StorageComponent, Set<RestoreMechanismRequirement>> unsatisfiedRequirementsForAllStorageComponents;
        /**
         * Built fresh per gatherer. createRestorePlan makes one gatherer per storage component so
         * requirements of one component do not carry into the next.
         */
        private final Set<RestoreMechanismRequirement> unsatisfiedRequirementsForStorageComponent;

        /**
         * Constructor.
         * 
         * @param unsatisfiedRequirementsForAllStorageComponents The map of all
         *        {@link StorageComponent} to {@link RestoreMechanismRequirement}s to extract
         *        requirements from.
         */
        private DiskwardUnsatisfiedRestoreMechanismRequirementGatherer(
                Map<StorageComponent, Set<RestoreMechanismRequirement>> unsatisfiedRequirementsForAllStorageComponents) {
            this.unsatisfiedRequirementsForAllStorageComponents = unsatisfiedRequirementsForAllStorageComponents;
            unsatisfiedRequirementsForStorageComponent = new HashSet<RestoreMechanismRequirement>();
        }

        @Override
        protected boolean visitStorageComponent(StorageComponent storageComponent) {
            Set<RestoreMechanismRequirement> unsatisfiedRequirements = unsatisfiedRequirementsForAllStorageComponents
                    .get(storageComponent);
            // Components visited without an entry in the map add nothing; their absence is not an
            // error.
            if (unsatisfiedRequirements != null) {
                unsatisfiedRequirementsForStorageComponent.addAll(unsatisfiedRequirements);
            }
            // Returns true for every component; whether to continue does not depend on
            // requirements found.
            return true;
        }

        /**
         * @return A set of all {@link RestoreMechanismRequirement} for the visited
         *         {@link StorageComponent}s.
         */
        public Set<RestoreMechanismRequirement> getUnsatisfiedRequirementsForStorageComponent() {
            return unsatisfiedRequirementsForStorageComponent;
        }
    }

    /**
     * Constructor.
     * 
     * @param restoreSteps A set of {@link RestoreStep}s. These are the root steps in the restore step
     *        graph.
     */
    public RestoreStepGraph(Set<RestoreStep> restoreSteps) {
        rootRestoreSteps = Collections.unmodifiableSet(new HashSet<RestoreStep>(restoreSteps));
    }

    /**
     * @return The root {@link RestoreStep}s of this restore step graph.
     */
    Set<RestoreStep> getRootRestoreSteps() {
        return rootRestoreSteps;
    }

    /**
     * @return The {@link RestorePlan} contained by this {@link RestoreStepGraph}.
     */
    public RestorePlan plan() {
        // The plan is built on first call and reused afterwards. It reflects the steps' state at
        // that first call.
        if (restorePlan == null) {
            restorePlan = createRestorePlan();
        }
        return restorePlan;
    }

    /**
     * @return A new {@link RestorePlan} for this restore step graph.
     */
    private RestorePlan createRestorePlan() {
        StorageComponentInfoBuilder storageComponentInfoBuilder = new StorageComponentInfoBuilder();
        Set<StorageComponentRestorePlan> storageComponentRestorePlans = new HashSet<StorageComponentRestorePlan>();
        for (RestoreStep restoreStep : rootRestoreSteps) {
            Set<RestoreMechanism> restoreMechanisms = restoreStep.getRestoreMechanisms();
            Map<StorageComponent, Set<RestoreMechanismRequirement>> unsatisfiedRequirements = restoreStep
                    .getUnsatisfiedRestoreMechanismRequirements();

            Set<StorageComponent> storageComponents = restoreStep.getStorageComponents();

            for (StorageComponent storageComponent : storageComponents) {
                // The visit starts at the component and collects the unsatisfied requirements of
                // everything it reaches, using only this root step's requirement map.
                DiskwardUnsatisfiedRestoreMechanismRequirementGatherer gatherer = new DiskwardUnsatisfiedRestoreMechanismRequirementGatherer(
                        unsatisfiedRequirements);
                gatherer.visit(storageComponent);

                StorageComponentInfo storageComponentInfo = storageComponentInfoBuilder
                        .buildStorageComponentInfo(storageComponent);
                // All components of one root step share that step's full mechanism set, but each
                // gets only its own gathered requirements.
                StorageComponentRestorePlan storageComponentRestorePlan = new StorageComponentRestorePlan(
                        storageComponentInfo, restoreMechanisms,
                        gatherer.getUnsatisfiedRequirementsForStorageComponent());
                storageComponentRestorePlans.add(storageComponentRestorePlan);
            }
        }
        return new RestorePlan(storageComponentRestorePlans);
    }

    /**
     * Executes the restore step graph.
     */
    public void execute() {
        List<RestoreStep> sortedRestoreSteps = new ArrayList<RestoreStep>(rootRestoreSteps);
        // Ascending by execution priority. Collections.sort is stable, so steps of equal priority
        // keep the HashSet iteration order, which is not fixed.
        Collections.sort(sortedRestoreSteps, new Comparator<RestoreStep>() {
            public int compare(RestoreStep o1, RestoreStep o2) {
                return o1.getExecutionPriority().compareTo(o2.getExecutionPriority());
            }
        });
        // Every root step is prepared before any of them executes.
        for (RestoreStep restoreStep : sortedRestoreSteps) {
            restoreStep.prepare();
        }
        for (RestoreStep restoreStep : sortedRestoreSteps) {
            // Every root must be a FullRestoreStep. Spring's Assert throws
            // IllegalArgumentException otherwise, and by then all steps have already been
            // prepared.
            Assert.isTrue(restoreStep instanceof FullRestoreStep);
            FullRestoreStep fullRestoreStep = (FullRestoreStep) restoreStep;
            fullRestoreStep.execute();
        }
    }

    /**
     * Executes a partial restore over the given extent list.
     * 
     * @param rootStorageComponentExtentList The extent list for the top-level restore storage
     *        component.
     */
    public void execute(ExtentList<? extends StorageComponent> rootStorageComponentExtentList) {
        List<RestoreStep> sortedRestoreSteps = new ArrayList<RestoreStep>(rootRestoreSteps);
        // Same ordering and prepare-all-first rule as the full execute above.
        Collections.sort(sortedRestoreSteps, new Comparator<RestoreStep>() {
            public int compare(RestoreStep o1, RestoreStep o2) {
                return o1.getExecutionPriority().compareTo(o2.getExecutionPriority());
            }
        });
        for (RestoreStep restoreStep : sortedRestoreSteps) {
            restoreStep.prepare();
        }
        for (RestoreStep restoreStep : sortedRestoreSteps) {
            // Every root must be a PartialRestoreStep, and each one receives the same top-level
            // extent list.
            Assert.isTrue(restoreStep instanceof PartialRestoreStep);
            PartialRestoreStep partialRestoreStep = (PartialRestoreStep) restoreStep;
            partialRestoreStep.execute(rootStorageComponentExtentList);
        }
    }

    /**
     * @return Extracts the {@link ConnectionStepGraph} from this {@link RestoreStepGraph}.
     */
    ConnectionStepGraph extractConnectionStepGraph() {
        Set<ConnectionStep> rootConnectionSteps = new HashSet<ConnectionStep>();
        extractConnectionSteps(rootRestoreSteps, rootConnectionSteps);
        return new ConnectionStepGraph(rootConnectionSteps);
    }

    /**
     * Extracts a set of connection steps from a set of restore steps.
     * 
     * @param restoreSteps The set of restore steps.
     * @param connectionSteps The set of connection steps which is being extracted.
     */
    private void extractConnectionSteps(Set<RestoreStep> restoreSteps, Set<ConnectionStep> connectionSteps) {
        for (RestoreStep restoreStep : restoreSteps) {
            // A step may both connect and chain. Both checks run, so the connection steps of
            // chaining steps are collected too.
            if (restoreStep instanceof ConnectingRestoreStep) {
                connectionSteps.addAll(((ConnectingRestoreStep) restoreStep).getConnectionSteps());
            }

            if (restoreStep.isChaining()) {
                // The cast relies on isChaining() returning true only for ChainingRestoreStep
                // instances.
                ChainingRestoreStep chainingRestoreStep = (ChainingRestoreStep) restoreStep;
                // Recurses diskward to the full depth of the chain. The shared output set keeps a
                // connection step reached through several paths only once.
                extractConnectionSteps(chainingRestoreStep.getUntypedDiskwardSteps(), connectionSteps);
            }
        }
    }

    /**
     * Determines and returns the highest terminating {@link Priority} among the root restore steps
     * of this restore step graph.
     * 
     * @return The highest terminating {@link Priority} in this restore step graph.
     */
    public Priority getTerminatingPriority() {
        // With no root steps the result is Priority.lowest().
        Priority terminatingPriority = Priority.lowest();
        for (RestoreStep rootRestoreStep : rootRestoreSteps) {
            terminatingPriority = Priority.max(terminatingPriority, rootRestoreStep.getTerminatingPriority());
        }
        return terminatingPriority;
    }

    /**
     * @return This restore step graph as a {@link Graph}. This method will traverse the restore step
     *         graph in order to build the {@link Graph}.
     */
    public Graph<RestoreStep> createGraph() {
        // One factory is shared by all roots, so every subtree is created through the same
        // NodeFactory.
        final NodeFactory<RestoreStep> nodeFactory = new NodeFactory<RestoreStep>();
        List<Node<RestoreStep>> children = CollectionUtils.transform(rootRestoreSteps,
                new ArrayList<Node<RestoreStep>>(), new Transformer<RestoreStep, Node<RestoreStep>>() {
                    public Node<RestoreStep> transform(RestoreStep s) {
                        return s.createNode(nodeFactory);
                    }
                });
        // The graph is named after the runtime class's short name, for example "RestoreStepGraph".
        return new Graph<RestoreStep>(ClassUtils.getShortClassName(getClass()), children);
    }
}
