/*
 * Builds a DisconnectionStepGraph for connected root components with a StepGraphFactoryTemplate
 * whose callbacks delegate to the injected disconnection step constructors. Terminal constructors
 * receive the discovery session and the clone split destroy flag. Chaining constructors receive
 * the session and their diskward steps. Every step is initialised as soon as it is constructed.
 * The roots returned by buildSteps become the graph's roots.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.discovery.DiscoverySessionFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepGraphFactoryTemplate;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates DisconnectionStepGraph.
 * 
 */
@Component
@Scope("operation")
public class DisconnectionStepGraphFactory {
	/**
	 * Every DisconnectionStepConstructor bean is injected, and the template chooses among them
	 * through canConstruct.
	 */
	@Autowired
	private Set<DisconnectionStepConstructor> disconnectionStepConstructors;
	@Autowired
	private DiscoverySessionFactory discoverySessionFactory;

	/**
	 * Caches the disconnection steps this object constructs, so that it guarantees each storage component belong to only one
	 * and exactly one disconnection step.
	 */
	private Set<DisconnectionStep> cachedDisconnectionSteps = new HashSet<DisconnectionStep>();

	public DisconnectionStepGraph createDisconnectionStepGraph(Set<? extends StorageComponent> connectedRootStorageComponents, boolean cloneSplitDestroyOperation) {
		// Opens a new discovery session on each call. Use the other overload to share one session
		// across graphs.
		return createDisconnectionStepGraph(connectedRootStorageComponents, discoverySessionFactory.createDiscoverySession(), cloneSplitDestroyOperation);		
	}
	
	public DisconnectionStepGraph createDisconnectionStepGraph(Set<? extends StorageComponent> connectedRootStorageComponents, DiscoverySession discoverySession, boolean cloneSplitDestroyOperation) {
		// A new template is made per call, but always over the same cachedDisconnectionSteps set,
		// which outlives the call on this operation-scoped bean.
		StepGraphFactoryTemplate<DisconnectionStep, DisconnectionStepConstructor, TerminalDisconnectionStepConstructor<StorageComponent>, ChainingDisconnectionStepConstructor> disconnectionStepGraphFactoryTemplate = new StepGraphFactoryTemplate<DisconnectionStep, DisconnectionStepConstructor, TerminalDisconnectionStepConstructor<StorageComponent>, ChainingDisconnectionStepConstructor>(
			cachedDisconnectionSteps, disconnectionStepConstructors) {
			@Override
			protected boolean canConstruct(DisconnectionStepConstructor stepConstructor, StorageComponent storageComponent) {
				return stepConstructor.canConstruct(storageComponent);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected DisconnectionStep constructTerminalStep(TerminalDisconnectionStepConstructor<StorageComponent> stepConstructor, StorageComponent storageComponent) {
				// Only terminal steps receive cloneSplitDestroyOperation.
				DisconnectionStep<StorageComponent, ?> step = stepConstructor.constructTerminalStep(storageComponent, discoverySession, cloneSplitDestroyOperation);
				step.init();
				return step;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected DisconnectionStep constructChainingStep(ChainingDisconnectionStepConstructor stepConstructor, StorageComponent storageComponent, Set<? extends Step> diskwardSteps) {
				DisconnectionStep step = stepConstructor.constructChainingStep(storageComponent, diskwardSteps, discoverySession);
				step.init();
				return step;
			}
		};
		// Roots are built with buildSteps only, with no outside diskward steps to chain onto.
		Set<DisconnectionStep> rootDisconnectionSteps = disconnectionStepGraphFactoryTemplate.buildSteps(connectedRootStorageComponents);
		return new DisconnectionStepGraph(rootDisconnectionSteps);
	}

}
