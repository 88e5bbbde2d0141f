package com.soltevo.snapfile.model;

/**
 * A {@link CloneState} represents whether a {@link StorageComponent} is a clone.
 */
public enum CloneState
{
	/**
	 * Order matters: mergeWith keeps the later constant, so CLONE outranks NOT_CLONE, which
	 * outranks UNKNOWN.
	 */
	UNKNOWN, NOT_CLONE, CLONE;

	public CloneState mergeWith(CloneState cloneState)
	{
		if (cloneState.ordinal() > ordinal())
		{
			return cloneState;
		}
		return this;
	}

	public static CloneState valueOf(Boolean isClone)
	{
		// Null maps to UNKNOWN.
		if (isClone == null)
		{
			return UNKNOWN;
		}
		return (isClone ? CLONE : NOT_CLONE);
	}
}
