package com.soltevo.snapfile.api.restore;

import com.soltevo.common.flow.ClientAccessibleErrorContainer;
import com.soltevo.common.flow.soap.OperationResult;
import com.soltevo.snapfile.api.SnapFileError;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Represents the result of an analyze restore mechanisms operation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@edu.umd.cs.findbugs.annotations.SuppressWarnings("Eq")
public class RestoreResult extends OperationResult implements ClientAccessibleErrorContainer<SnapFileError>
{
	/**
	 * Stays null until setRestorePlan is called, for example when the operation did not complete
	 * successfully.
	 */
	private RestorePlan restorePlan;
	/**
	 * Exposed to clients through ClientAccessibleErrorContainer. It is null when no error was set.
	 */
	private SnapFileError clientAccessibleError;
	
	public RestoreResult()
	{
		// Do nothing
	}
	
	public void setRestorePlan(RestorePlan restorePlan)
	{
		this.restorePlan = restorePlan;
	}
	
	/**
	 * Gets the restore plan. May be null if this operation did not complete successfully.
	 * 
	 * @return The restore plan
	 */
	public RestorePlan getRestorePlan()
	{
		return restorePlan;
	}
	
	@Override
	public SnapFileError getClientAccessibleError()
	{
		return clientAccessibleError;
	}
	
	public void setClientAccessibleError(SnapFileError clientAccessibleError)
	{
		this.clientAccessibleError = clientAccessibleError;
	}
}
