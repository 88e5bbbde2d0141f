/*
 * Holds the root connection steps built for one connect request and runs them. It returns a map
 * from each source storage component to the component its step produced. Each root step holds one
 * storage component, which execute takes from the step and passes back into the same step.
 * createGraph turns the same roots into a named graph for logging.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.graph.Graph;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * Represents a graph of ConnectionSteps: can be executed to clone/connect its involved storage components.
 */
public class ConnectionStepGraph {
	/**
	 * Stored as given, not copied. The factory adds one root step per root storage component it is
	 * handed.
	 */
	private Set<ConnectionStep> rootConnectionSteps;
	
	public ConnectionStepGraph(Set<ConnectionStep> rootConnectionSteps) {
		super();
		this.rootConnectionSteps = rootConnectionSteps;
	}
		
	/**
	 * Executes all root steps.
	 * @return a map of SourceStorageComponents to ConnectedStorageComponents.
	 */
	public Map<StorageComponent, StorageComponent> execute() {
		Map<StorageComponent, StorageComponent> rootStorageComponentMap = new HashMap<StorageComponent, StorageComponent>();
		for (ConnectionStep rootConnectionStep : rootConnectionSteps) {
			// Root steps are built from a single component, so this takes that one component as
			// both the step's input and the map key.
			StorageComponent sourceRootStorageComponent = (StorageComponent) CollectionUtils.getSingleMember(rootConnectionStep.getStorageComponents());
			StorageComponent connectedRootStorageComponent = rootConnectionStep.execute(sourceRootStorageComponent);
			rootStorageComponentMap.put(sourceRootStorageComponent, connectedRootStorageComponent);
		}
		return rootStorageComponentMap;
	}
	
	Set<ConnectionStep> getRootConnectionSteps() {
		return rootConnectionSteps;
	}
	
	public Graph<ConnectionStep> createGraph() {
		final NodeFactory<ConnectionStep> nodeFactory = new NodeFactory<ConnectionStep>();
		List<Node<ConnectionStep>> children = CollectionUtils.transform(rootConnectionSteps, new ArrayList<Node<ConnectionStep>>(), new Transformer<ConnectionStep, Node<ConnectionStep>>() {
			@Override
			public Node<ConnectionStep> transform(ConnectionStep s) {
				return s.createNode(nodeFactory);
			}
		});
		// The graph is labelled with this class's short name, ConnectionStepGraph, and has one
		// child node per root step.
		return new Graph<ConnectionStep>(ClassUtils.getShortClassName(getClass()), children);
	}


}
