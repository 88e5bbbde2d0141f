/*
 * Pairs an OperationResult with a CloneType value, null until set, with FindBugs equals warnings
 * suppressed.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.soap.OperationResult;
import com.soltevo.snapfile.common.CloneType;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("Eq")
public class CloneTypeResult extends OperationResult
{

	private CloneType cloneType;

	public CloneType getCloneType()
	{
		return cloneType;
	}

	public void setCloneType(CloneType cloneType)
	{
		this.cloneType = cloneType;
	}
}
