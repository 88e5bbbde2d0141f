/*
 * Builds the connection step tree for a set of root storage components within one snap point
 * group. Each root gets its snap point from the group. A root with diskward components first gets
 * a step for each of those components, and then a step that chains the root onto them. A root
 * without diskward components gets a step built from the root alone. Every step goes through a
 * StepGraphFactoryTemplate that shares cachedConnectionSteps and the injected constructors. The
 * finished graph is logged, when graph logging is on, before it is returned.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepGraphFactoryTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates ConnectionStepGraph.
 * 
 */
@Component
@Scope("operation")
public class ConnectionStepGraphFactory {
	private static final NALogger logger = NALogger.getLogger();

	/**
	 * All ConnectionStepConstructor beans are injected. The template picks among them through
	 * canConstruct, which here also receives the connection parameters.
	 */
	@Autowired
	private Set<ConnectionStepConstructor> connectionStepConstructors;
	
	@Autowired
	private GraphLogger graphLogger;

	/**
	 * Caches the connection steps this object constructs, so that it guarantees each storage component belong to only one
	 * and exactly one connection step.
	 */
	private Set<ConnectionStep> cachedConnectionSteps = new HashSet<ConnectionStep>();

	/**
	 * Builds a ConnectionStepGraph starting from the root storageComponents passed on input parameters. Each root belong to each own
	 * connection step.
	 * 
	 * @return the build graph
	 */
	public ConnectionStepGraph createConnectionStepGraph(Set<StorageComponent> rootStorageComponents, SnapPointGroup snapPointGroup, ConnectionStepParameters connectionParameters) {
		Set<ConnectionStep> rootConnectionSteps = new HashSet<ConnectionStep>();
		// Keyed by a diskward component's absolute identifier joined with its snap point's text. A
		// disk shared by two roots with the same snap point therefore gets one step, while the
		// same disk under another snap point gets its own step. The map lives only for this call.
		Map<String, ConnectionStep> connectedComponents = new HashMap<String, ConnectionStep>();

		for (StorageComponent rootStorageComponent : rootStorageComponents) {
			// The snap point is resolved per root, so roots in one call can be connected against
			// different snap points.
			SnapPoint snapPoint = snapPointGroup.findSnapPointFor(rootStorageComponent);
			if (!CollectionUtils.isEmpty(rootStorageComponent.getDiskwardComponents())) {
				// Build diskwardsteps for diskwardcomponents
				Set<ConnectionStep> diskwardConnectionSteps = new HashSet<ConnectionStep>();
				for (StorageComponent diskStorageComponent : rootStorageComponent.getDiskwardComponents()) {
					ConnectionStep diskwardConnectionStep = connectedComponents.get(diskStorageComponent.getAbsoluteIdentifier() + snapPoint.toString());
					if (diskwardConnectionStep == null) {
						logger.internal("Building connection steps for component: %s, Snappoint: %s", diskStorageComponent.getAbsoluteIdentifier(), snapPoint.toString());
						// Built without diskward steps, so it takes the buildSteps path rather
						// than chainSteps.
						diskwardConnectionStep = buildConnectionStep(diskStorageComponent, snapPoint, connectionParameters);
						connectedComponents.put(diskStorageComponent.getAbsoluteIdentifier() + snapPoint.toString(), diskwardConnectionStep);
					}
					diskwardConnectionSteps.add(diskwardConnectionStep);
				}
				// build chaining root with its diskwardsteps
				rootConnectionSteps.add(buildConnectionStep(rootStorageComponent, snapPoint, connectionParameters, diskwardConnectionSteps));
			}
			else {				
				logger.internal("Building connection steps for component: %s", rootStorageComponent.getAbsoluteIdentifier());
				// A root with no diskward components is built alone, through the same path as a
				// disk step.
				ConnectionStep rootConnectionStep = buildConnectionStep(rootStorageComponent, snapPoint, connectionParameters);
				rootConnectionSteps.add(rootConnectionStep);
			}
		}
		
		ConnectionStepGraph connectionStepGraph = new ConnectionStepGraph(rootConnectionSteps);
		if (graphLogger.isEnabled()) {
			graphLogger.log(connectionStepGraph.createGraph());
		}
		return connectionStepGraph;
	}

	/**
	 * Builds the step for one component, chained onto the given diskward steps. An empty set makes
	 * it build without chaining instead. The one-element input is expected to yield one step.
	 */
	public <T extends StorageComponent> ConnectionStep<T, ?> buildConnectionStep(T storageComponent, SnapPoint snapPoint, ConnectionStepParameters connectionParameters, Set<ConnectionStep> diskwardConnectionSteps) {
		Set<ConnectionStep<T, ?>> connectionSteps = (Set<ConnectionStep<T, ?>>) (Set) buildConnectionSteps(Collections.singleton(storageComponent), snapPoint, connectionParameters, diskwardConnectionSteps);
		return (ConnectionStep<T, ?>) CollectionUtils.getSingleMember(connectionSteps);
	}
	
	public <T extends StorageComponent> ConnectionStep<T, ?> buildConnectionStep(T storageComponent, SnapPoint snapPoint, ConnectionStepParameters connectionParameters) {
		Set<ConnectionStep<T, ?>> connectionSteps = (Set<ConnectionStep<T, ?>>) (Set) buildConnectionSteps(Collections.singleton(storageComponent), snapPoint, connectionParameters, new HashSet<ConnectionStep>());
		return (ConnectionStep<T, ?>) CollectionUtils.getSingleMember(connectionSteps);
	}

	/**
	 * A new template is created on every call, but each one gets the same cachedConnectionSteps
	 * set. Whatever the template records there stays visible to later calls on this
	 * operation-scoped bean.
	 */
	@SuppressWarnings("unchecked")
	private Set<ConnectionStep> buildConnectionSteps(Set<? extends StorageComponent> storageComponents, final SnapPoint snapPoint, final ConnectionStepParameters connectionParameters, Set<ConnectionStep> diskwardConnectionSteps) {
		StepGraphFactoryTemplate<ConnectionStep, ConnectionStepConstructor, TerminalConnectionStepConstructor<StorageComponent>, ChainingConnectionStepConstructor> connectionStepGraphFactoryTemplate = new StepGraphFactoryTemplate<ConnectionStep, ConnectionStepConstructor, TerminalConnectionStepConstructor<StorageComponent>, ChainingConnectionStepConstructor>(
			cachedConnectionSteps, connectionStepConstructors) {

			@Override
			protected boolean canConstruct(ConnectionStepConstructor stepConstructor, StorageComponent storageComponent) {
				return stepConstructor.canConstruct(storageComponent, connectionParameters);
			}

			@Override
			protected ConnectionStep constructTerminalStep(TerminalConnectionStepConstructor<StorageComponent> stepConstructor, StorageComponent storageComponent) {
				// Terminal steps receive the snap point, while chaining steps below get only their
				// diskward steps and the parameters.
				ConnectionStep<StorageComponent, ?> step = stepConstructor.constructTerminalStep(storageComponent, snapPoint, connectionParameters);
				// init runs before the step leaves the template, so every step in the graph is
				// already initialised.
				step.init();
				return step;
			}

			@Override
			protected ConnectionStep constructChainingStep(ChainingConnectionStepConstructor stepConstructor, StorageComponent storageComponent, Set<? extends Step> diskwardSteps) {
				ConnectionStep step = stepConstructor.constructChainingStep(storageComponent, diskwardSteps, connectionParameters);
				step.init();
				return step;
			}
		};
		
		// With no diskward steps there is nothing to chain onto; otherwise the given steps are
		// passed to chainSteps.
		if (diskwardConnectionSteps.isEmpty()) {
			return connectionStepGraphFactoryTemplate.buildSteps(storageComponents);
		}
		else {
			return connectionStepGraphFactoryTemplate.chainSteps(storageComponents, diskwardConnectionSteps); 
		}
	}
	
}
