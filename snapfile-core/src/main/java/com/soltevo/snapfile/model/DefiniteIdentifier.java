/*
 * An identifier fixed to exactly one component type, built on IndefiniteIdentifier, which carries
 * a set of types. getType expects the inherited type set to have a single member and casts it back
 * to Class<T>; satisfies hands the question to the broader identifier, asking whether it
 * encompasses this one.
 */
package com.soltevo.snapfile.model;

import com.soltevo.common.util.CollectionUtils;

/**
 * A {@code DefiniteIdentifier} is an absolute identifier for a known {@code StorageComponent} type.
 */
public class DefiniteIdentifier<T extends StorageComponent> extends IndefiniteIdentifier<T>
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public DefiniteIdentifier(String string, Class<T> type)
	{
		super(string, type);
	}

	public Class<T> getType()
	{
		return (Class<T>) CollectionUtils.getSingleMember(getTypes());
	}

	public boolean satisfies(IndefiniteIdentifier<? super T> indefiniteIdentifier)
	{
		return indefiniteIdentifier.encompasses(this);
	}
}
