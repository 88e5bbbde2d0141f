/*
 * Models a host volume: a device file that belongs to a host volume group and carries a content
 * description. The group is the next stop for visitors when visitHostVolume returns true, and the
 * only diskward component. Unlike BaseDevice, identity covers the file as well as the group and
 * content, so equals and hashCode combine all three, and the relative identifier is the absolute
 * path.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@code HostVolume} is a {@link Device} that is used by a file system.
 *
 * A {@link HostVolume} does not necessarily represent a single {@link Device} (although that will arguably be the most common).
 */
public class HostVolume extends FileStorageComponent implements Device, SnapDriveOperable
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private HostVolumeGroup hostVolumeGroup;
	private HostVolumeContent content;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public HostVolume(File file, HostVolumeGroup hostVolumeGroup, HostVolumeContent content)
	{
		super(file);
		// The group is stored as given; accept dereferences it, so visiting needs a non-null
		// group.
		this.hostVolumeGroup = hostVolumeGroup;
		this.content = content;
	}

	///////////////////////////////////////////////////////////////////////////
	//                               Visitable                               //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void accept(Visitor visitor)
	{
		if (visitor.visitHostVolume(this))
		{
			// A false result from the visitor stops the walk here, so the group and anything below
			// it are not visited.
			hostVolumeGroup.accept(visitor);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                         Derived: Device                               //
	///////////////////////////////////////////////////////////////////////////

	public HostVolumeGroup getHostVolumeGroup()
	{
		return hostVolumeGroup;
	}

	public HostVolumeContent getContent()
	{
		return content;
	}

	///////////////////////////////////////////////////////////////////////////
	//                            DiskwardGraph                              //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public Set<? extends StorageComponent> getDiskwardComponents()
	{
		// An immutable one-element set holding only the group; the content is not part of the
		// diskward view.
		return Collections.singleton(hostVolumeGroup);
	}

	///////////////////////////////////////////////////////////////////////////
	//                       derived: SnapDriveOperable                      //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public StorageComponentType getType()
	{
		return StorageComponentType.HOST_VOLUME;
	}

	@Override
	public String getRelativeIdentifier()
	{
		// Local relative identifier of a host volume == absolute identifier
		return getAbsoluteIdentifier();
	}

	///////////////////////////////////////////////////////////////////////////
	//                            Standard Object Methods                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode()
	{
		// Combines the parent's File with group and content, the same three fields equals
		// compares.
		return new HashCodeBuilder().
				appendSuper(super.hashCode()).
				append(hostVolumeGroup).
				append(content).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof HostVolume))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		HostVolume that = (HostVolume) obj;

		// Example: two volumes at the same path in the same group but with different content are
		// not equal.
		return new EqualsBuilder().
				appendSuper(super.equals(obj)).
				append(this.hostVolumeGroup, that.hostVolumeGroup).
				append(this.content, that.content).
				isEquals();
	}
}
