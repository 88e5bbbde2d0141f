/*
 * Runs disconnection over a set of root steps in two passes. It can also render those roots as a
 * graph for logging.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.graph.Graph;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * Represents a graph of DisconnectionSteps: can be executed to cleanup/disconnect its involved (already) connected storage components.
 */
public class DisconnectionStepGraph {
	private Set<DisconnectionStep> rootDisconnectionSteps;

	/**
	 * Starts with an empty set, so execute does nothing and the graph has no children.
	 */
	public DisconnectionStepGraph() {
		this.rootDisconnectionSteps = new HashSet<DisconnectionStep>();
	}
	
	public DisconnectionStepGraph(Set<DisconnectionStep> rootDisconnectionSteps) {
		this.rootDisconnectionSteps = rootDisconnectionSteps;
	}
	
	public void execute() {		
		// Every root is prepared before any root executes, so no preparation runs after another
		// root's execution has begun.
		for (DisconnectionStep rootDisconnectionStep : rootDisconnectionSteps) {
			rootDisconnectionStep.prepare();
		}
		for (DisconnectionStep rootDisconnectionStep : rootDisconnectionSteps) {
			// Each root is executed with its own storage components as the connected master set.
			rootDisconnectionStep.execute(rootDisconnectionStep.getStorageComponents());
		}		
	}

	public Set<DisconnectionStep> getRootDisconnectionSteps() {
		return rootDisconnectionSteps;
	}
	
	public Graph<DisconnectionStep> createGraph() {
		final NodeFactory<DisconnectionStep> nodeFactory = new NodeFactory<DisconnectionStep>();
		List<Node<DisconnectionStep>> children = CollectionUtils.transform(rootDisconnectionSteps, new ArrayList<Node<DisconnectionStep>>(), new Transformer<DisconnectionStep, Node<DisconnectionStep>>() {
			@Override
			public Node<DisconnectionStep> transform(DisconnectionStep s) {
				return s.createNode(nodeFactory);
			}
		});
		// Labelled with this class's short name, DisconnectionStepGraph.
		return new Graph<DisconnectionStep>(ClassUtils.getShortClassName(getClass()), children);
	}
}
