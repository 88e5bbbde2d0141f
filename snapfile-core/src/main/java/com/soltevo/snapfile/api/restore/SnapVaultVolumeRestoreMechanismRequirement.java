/*
 * Describes a requirement, tied to one volume, that the volume be separated from its SnapVault
 * relationship before a restore. It provides a fixed type string and a localized description
 * carrying the volume's absolute identifier. Equality is narrowed to this class, on top of the
 * inherited state.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Indicates that a volume involved in a SnapVault relationship must be independent of the relationship in order to be
 * restored.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SnapVaultVolumeRestoreMechanismRequirement extends VolumeRestoreMechanismRequirement
{
	public static final String TYPE = "SnapVault";
	
	public SnapVaultVolumeRestoreMechanismRequirement()
	{
		// Do nothing
	}
	
	public SnapVaultVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable)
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
		return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_SNAP_VAULT, getVolume().getAbsoluteIdentifier());
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The instanceof check keeps it distinct from a SnapMirror or root-volume requirement for
		// the same volume, although the inherited hashCode does not separate them.
		return obj instanceof SnapVaultVolumeRestoreMechanismRequirement && super.equals(obj);
	}
}
