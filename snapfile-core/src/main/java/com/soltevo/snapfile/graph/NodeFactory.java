/*
 * Hands out one Node per target, remembering each in a HashMap so later requests for the same
 * target return the first node built. A second request with different content for a known target
 * throws instead of replacing the node. Nothing in the class removes entries, so a factory keeps
 * every node it has made for as long as it lives.
 */
package com.soltevo.snapfile.graph;

import com.soltevo.common.util.ConfigProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@code NodeFactory} creates at most one {@link Node} per target.
 */
public class NodeFactory<T>
{

	///////////////////////////////////////////////////////////////////////////
	//  Static Data                                                          //
	///////////////////////////////////////////////////////////////////////////

	public static final ConfigProperty<Boolean> LOG_GRAPHS =
			ConfigProperty.booleanProperty("logGraphs", false);

	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public Node<T> create(T target, List<String> topContent, List<String> middleContent, List<String> bottomContent, List<Node<T>> children)
	{
		// A new node is built on every call, even for a known target, because it is the value
		// compared against the stored node. Example: create(x, [a], null, null, null) twice
		// returns the first node both times; a later call for x with [b] throws
		// IllegalArgumentException.
		Node<T> result = nodes.get(target);
		Node<T> newNode = new Node<T>(topContent, middleContent, bottomContent, children);
		if (result == null)
		{
			result = newNode;
			nodes.put(target, result);
		}
		else if (!result.equals(newNode))
		{
			throw new IllegalArgumentException(String.format("Multiple nodes registered for target %s. Existing node = %s. " +
					" New node = %s", target, result, newNode));
		}
		return result;
	}
}
