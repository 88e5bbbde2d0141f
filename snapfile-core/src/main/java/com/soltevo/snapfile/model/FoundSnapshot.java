package com.soltevo.snapfile.model;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@code FoundSnapshot} is a special {@link Snapshot} that results from a snapshot existence check.
 * (It is a special {@link Snapshot} because while it can be flat-file, we don't have precise information
 * about how its various snapped components map to those found on the system and path information
 * may be lost.)
 */
public class FoundSnapshot extends Snapshot
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private Set<File> mountpoints;
	private Set<LUN> luns;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public FoundSnapshot(String name, Volume volume, Set<File> mountpoints, Set<LUN> luns)
	{
		super(name, volume);
		// Both sets are stored as passed. addMountpoint and addLUN change the caller's set, and
		// need it to be non-null and modifiable.
		this.mountpoints = mountpoints;
		this.luns = luns;
	}

	public Set<File> getMountpoints()
	{
		return this.mountpoints;
	}

	public Set<LUN> getLUNs()
	{
		return this.luns;
	}

	public void addMountpoint(File mountpoint)
	{
		this.mountpoints.add(mountpoint);
	}

	public void addLUN(LUN lun)
	{
		this.luns.add(lun);
	}

	///////////////////////////////////////////////////////////////////////////
	//                            Standard Object Methods                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode()
	{
		// The hash covers both sets, so adding a mountpoint or LUN changes it; avoid adding while
		// this snapshot is a key in a hash-based collection.
		return new HashCodeBuilder().
				appendSuper(super.hashCode()).
				append(mountpoints).
				append(luns).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FoundSnapshot))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		FoundSnapshot that = (FoundSnapshot) obj;
		// Equal only when the Snapshot fields, the mountpoints and the LUNs all match.
		return new EqualsBuilder().
				appendSuper(super.equals(that)).
				append(this.mountpoints, that.mountpoints).
				append(this.luns, that.luns).
				isEquals();
	}
}
