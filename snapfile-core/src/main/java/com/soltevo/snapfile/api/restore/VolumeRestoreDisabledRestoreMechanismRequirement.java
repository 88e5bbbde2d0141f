package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Indicates that volume restore is disabled, and therefore the volume restore mechanism cannot be used.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeRestoreDisabledRestoreMechanismRequirement extends RestoreMechanismRequirement
{
	public static final String TYPE = "VolumeRestoreDisabled";
	
	public VolumeRestoreDisabledRestoreMechanismRequirement()
	{
		// Do nothing
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
	
	@Override
	public String getDescription()
	{
		return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_VOLUME_RESTORE_DISABLED);
	}
	
	@Override
	public RestoreMechanism getRequiredBy()
	{
		// This requirement always blocks the VolumeRestore mechanism.
		return RestoreMechanism.VolumeRestore;
	}
	
	@Override
	public boolean isOverridable()
	{
		// This requirement can never be overridden
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// The class has no state and all instances are equal, so a constant hash stays consistent
		// with equals.
		return 1;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Any two instances are equal.
		return obj instanceof VolumeRestoreDisabledRestoreMechanismRequirement;
	}
}
