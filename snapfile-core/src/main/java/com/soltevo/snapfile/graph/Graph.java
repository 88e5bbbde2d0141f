/*
 * Holds a graph as a content string plus a list of root Node children. The constructor copies the
 * given list, so later changes the caller makes to it do not reach the graph, and getChildren
 * hands out a read-only view, or an empty list when null was passed. Equality and hashing compare
 * the content and the children list together, and list equality is ordered, so graphs with the
 * same nodes in another order differ.
 */
package com.soltevo.snapfile.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@code Graph} is a graph, keyed by a {@code String}.
 */
public class Graph<T>
{

	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private final String content;
	private final List<Node<T>> children;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public Graph(String content, List<Node<T>> children)
	{
		this.content = content;
		// Null stays null here rather than becoming an empty list, so equals and hashCode tell a
		// graph built with null children from one built with an empty list, even though
		// getChildren returns an empty list for both.
		this.children = (children == null) ? null : new ArrayList<Node<T>>(children);
	}

	public String getContent()
	{
		return content;
	}

	public List<Node<T>> getChildren()
	{
		return (children == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(children);
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().
				append(content).
				append(children).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Graph))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		Graph<?> that = (Graph<?>) obj;
		return new EqualsBuilder().
				append(this.content, that.content).
				append(this.children, that.children).
				isEquals();
	}
}
