package com.soltevo.snapfile.model;

import java.util.List;

/**
 * An {@code ExtentList} is a list of {@link Extent}s within a {@link StorageComponent}.
 */
public interface ExtentList<T extends StorageComponent>
{
	/**
	 * Return the {@link java.util.List} of {@link Extent<T>}s.
	 * @return the {@link java.util.List} of {@link Extent<T>}s
	 */
	public List<Extent<T>> getExtents();

	/**
	 * Return a minimal, sorted, logical view that covers all of the {@link Extent<T>}s in the
	 * {@link ExtentList<T>}
	 * @return a minimal, sorted, logical view that covers all of the {@link Extent<T>}s in the
	 * {@link ExtentList<T>}
	 */
	public ExtentList<T> coalesceExtents();

	/**
	 * Return the component these extents lie within.
	 */
	public T getStorageComponent();

	/**
	 * Return the total number of bytes held by the extents of this list.
	 */
	public long getTotalByteCount();
}
