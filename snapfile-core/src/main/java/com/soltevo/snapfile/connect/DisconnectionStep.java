package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Set;

/**
 * Undoes connection work for its storage components. DisconnectionStepGraph runs prepare on every
 * root before any execute.
 */
public interface DisconnectionStep<T extends StorageComponent, U>  extends Step<T, U> {	
	/**
	 * Receives the connected components this step covers; DisconnectionStepGraph passes
	 * getStorageComponents().
	 */
	public void execute(Set<T> connectedMasterStorageComponents);
	
	/** Prepares this step before it is executed.*/
	public void prepare();
	
	/** Calls the {@link #prepare()} method of this step recursively, and reports step completion to the given listeners.*/
	public void prepare(Set<StepListener> listeners);
	
	public Node<DisconnectionStep> createNode(NodeFactory<DisconnectionStep> nodeFactory);
}
