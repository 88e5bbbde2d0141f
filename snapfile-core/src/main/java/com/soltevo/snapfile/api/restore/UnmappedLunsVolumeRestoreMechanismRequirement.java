package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Indicates that a volume cannot be restored while it contains a LUN that is not mapped to an initiator group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UnmappedLunsVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String>
{
	public static final String TYPE = "UnmappedLuns";
	
	public UnmappedLunsVolumeRestoreMechanismRequirement()
	{
		// Do nothing
	}
	
	/**
	 * The LUN names become the set elements used in equality and in the description.
	 */
	public UnmappedLunsVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable, Set<String> lunNames)
	{
		super(volume, overridable, lunNames);
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
	
	@Override
	public String getDescription()
	{
		// The message receives the volume identifier and the LUN name set.
		return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_UNMAPPED_LUNS, getVolume().getAbsoluteIdentifier(), getLunNames());
	}
	
	/**
	 * Gets the names of relevant unmapped LUNs
	 * 
	 * @return The names
	 */
	public Set<String> getLunNames()
	{
		// Another name for getElements, returning the same set.
		return getElements();
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The instanceof check keeps this unequal to other set requirement kinds with the same
		// volume and names.
		return obj instanceof UnmappedLunsVolumeRestoreMechanismRequirement && super.equals(obj);
	}
}
