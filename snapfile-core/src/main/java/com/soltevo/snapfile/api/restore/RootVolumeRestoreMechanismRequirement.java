/*
 * Describes a requirement, tied to one volume, that the root volume be restored as a whole. It
 * supplies a fixed type string and a localized description built from the volume's absolute
 * identifier. Equality is limited to its own class, layered over the inherited
 * volume-and-overridable state.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Indicates that a virtual server can be restored only by restoring the entire root volume.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RootVolumeRestoreMechanismRequirement extends VolumeRestoreMechanismRequirement
{
	public static final String TYPE = "RootVolume";
	
	public RootVolumeRestoreMechanismRequirement()
	{
		// Do nothing
	}
	
	public RootVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable)
	{
		super(volume, overridable);
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
	
	@Override
	public String getDescription()
	{
		return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_ROOT_VOLUME, getVolume().getAbsoluteIdentifier());
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The instanceof test keeps this type unequal to sibling volume requirements on the same
		// volume, whatever the inherited comparison checks; hashCode may still match, since it
		// only delegates.
		return obj instanceof RootVolumeRestoreMechanismRequirement && super.equals(obj);
	}
}
