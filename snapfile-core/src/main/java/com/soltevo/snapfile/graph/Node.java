/*
 * A tree node carrying three lists of strings (top, middle, bottom) and a list of child nodes. The
 * constructor copies each list and the getters return read-only views, with null lists shown as
 * empty. Equality compares the three string lists in order, then the children as a multiset that
 * ignores their order; hashing and toString use only the string lists. NodeFactory relies on this
 * equality to spot conflicting nodes for one target.
 */
package com.soltevo.snapfile.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A {@code Node} is a node in a {@link com.soltevo.snapfile.graph.Graph}, keyed by a {@code String}.
 */
public class Node<T>
{

	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private final List<String> topContent;
	private final List<String> middleContent;
	private final List<String> bottomContent;
	private final List<Node<T>> children;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public Node(List<String> topContent, List<String> middleContent, List<String> bottomContent, List<Node<T>> children)
	{
		this.topContent = (topContent == null) ? null : new ArrayList<String>(topContent);
		this.middleContent = (middleContent == null) ? null : new ArrayList<String>(middleContent);
		this.bottomContent = (bottomContent == null) ? null : new ArrayList<String>(bottomContent);
		this.children = (children == null) ? null : new ArrayList<Node<T>>(children);
	}

	public List<String> getTopContent()
	{
		return (topContent == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(topContent);
	}

	public List<String> getMiddleContent()
	{
		return (middleContent == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(middleContent);
	}

	public List<String> getBottomContent()
	{
		return (bottomContent == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(bottomContent);
	}

	public List<Node<T>> getChildren()
	{
		return (children == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(children);
	}

	@Override
	public int hashCode()
	{
		// Children are left out of the hash so that it stays consistent with equals, which
		// compares children without regard to order; nodes that are equal under equals always have
		// equal string lists and so equal hashes.
		return new HashCodeBuilder().
				append(topContent).
				append(middleContent).
				append(bottomContent).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Node))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		Node<?> that = (Node<?>) obj;
		// The string lists are compared element by element in order, with null matching only null.
		// Children go through getChildren, so a null list and an empty one match, and
		// CollectionUtils.isEqualCollection counts how often each child occurs: [a, b] equals [b,
		// a] but not [a, a, b].
		return new EqualsBuilder().
				append(this.topContent, that.topContent).
				append(this.middleContent, that.middleContent).
				append(this.bottomContent, that.bottomContent).
				isEquals() &&
				CollectionUtils.isEqualCollection(this.getChildren(), that.getChildren());
	}

	@Override
	public String toString()
	{
		// Children are omitted, so the NodeFactory conflict message shows only each node's own
		// three string lists.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
				append(topContent).
				append(middleContent).
				append(bottomContent).
				toString();
	}
}
