/*
 * Models a host device file that sits on exactly one LUN and passes storage questions down to it:
 * its volume and storage system both come from the LUN. Visitors see the device first and go on to
 * the LUN only when visitBaseDevice returns true, and the diskward view lists that LUN as the
 * single component below it. Identity rests on the LUN alone, so equals and hashCode ignore the
 * device path, while the relative identifier and toString expose the absolute path.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A {@code BaseDevice} is a {@link Device} that is present on drives of the {@link StorageSystem}
 * and can be snapped by SnapDrive.
 */
public class BaseDevice extends FileStorageComponent implements Device, SnapDriveOperable
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	private LUN lun;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////
	//                          FileStorageComponent                         //
	///////////////////////////////////////////////////////////////////////////

	public BaseDevice(File file, LUN lun)
	{
		// The parent records the file's absolute path, which serves as both the absolute and the
		// relative identifier of a device.
		super(file);
		// The LUN is stored as given; accept, getVolume and getStorageSystem dereference it, so
		// they need it non-null.
		this.lun = lun;
	}

	///////////////////////////////////////////////////////////////////////////
	//                               Visitable                               //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void accept(Visitor visitor)
	{
		if (visitor.visitBaseDevice(this))
		{
			// Stepping into the LUN only on a true result lets a visitor stop the walk at this
			// device.
			lun.accept(visitor);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                                Device                                 //
	///////////////////////////////////////////////////////////////////////////

	public LUN getLUN()
	{
		return this.lun;
	}

	public Volume getVolume()
	{
		// Read from the LUN on every call rather than stored on the device.
		return this.lun.getVolume();
	}

	public StorageSystem getStorageSystem()
	{
		return this.lun.getStorageSystem();
	}

	///////////////////////////////////////////////////////////////////////////
	//                         Derived: FileStorageComponent                 //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public String getRelativeIdentifier()
	{
		// Local relative identifier of a device == absolute identifier
		return getAbsoluteIdentifier();
	}

	///////////////////////////////////////////////////////////////////////////
	//                                Object                                 //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public String toString()
	{
		// Reads the File, not the stored path string; the File is transient and rebuilt from that
		// path in readResolve, so both give the same text.
		return getFile().getAbsolutePath();
	}

	///////////////////////////////////////////////////////////////////////////
	//                            DiskwardGraph                              //
	///////////////////////////////////////////////////////////////////////////

 	@Override
	public Set<? extends StorageComponent> getDiskwardComponents()
	{
		// An immutable one-element set holding the LUN.
		return Collections.singleton(this.lun);
	}

	//////////////////////////////////////////////////////////////////////////
	//                               SnapableEntity                         //
	//////////////////////////////////////////////////////////////////////////

	public StorageComponentType getType()
	{
		return StorageComponentType.BASE_DEVICE;
	}

	///////////////////////////////////////////////////////////////////////////
	//                            Standard Object Methods                    //
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode()
	{
		// Only the LUN feeds the hash, matching equals, which also ignores the file inherited from
		// FileStorageComponent.
		return new HashCodeBuilder().
				append(lun).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BaseDevice))
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}

		BaseDevice that = (BaseDevice) obj;

		// No file is compared, unlike FileStorageComponent.equals, so devices /dev/a and /dev/b
		// over the same LUN are equal.
		return new EqualsBuilder().
				append(this.lun, that.lun).
				isEquals();
	}
}
