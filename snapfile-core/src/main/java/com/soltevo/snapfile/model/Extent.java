package com.soltevo.snapfile.model;

/**
 * An {@code Extent} is an extent within a {@link StorageComponent}.
 */
public interface Extent<T extends StorageComponent>
{
	/**
	 * Return the first logical byte contained in this {@code Extent}.
	 * The stored data begins at this byte.
	 *
	 * @return the first logical byte contained in this {@code Extent}.
	 */
	public long getFirstByte();

	/**
	 * Return the number of bytes contained in this {@code Extent}.
	 * The stored data ends (exclusive) at {@code firstByte + byteCount}.
	 *
	 * @return the number of bytes contained in this {@code Extent}.
	 */
	public long getByteCount();
}
