/*
 * Holds the outcome of stopping clone splits: the per-item stop results, an overall stop status,
 * and an error flag, with the Boolean flags null until set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStopResult;

public class CloneSplitStopOutput
{
	ArrayOfSplitStopResult arrayOfSplitStopResult;
	private Boolean overallStopStatus;
	private Boolean error;

	public ArrayOfSplitStopResult getArrayOfSplitStopResult()
	{
		return arrayOfSplitStopResult;
	}

	public void setArrayOfSplitStopResult(ArrayOfSplitStopResult arrayOfSplitStopResult)
	{
		this.arrayOfSplitStopResult = arrayOfSplitStopResult;
	}

	public Boolean isOverallStopStatus()
	{
		return overallStopStatus;
	}

	/**
	 * Returns the same field as isOverallStopStatus, so either accessor name reads one value.
	 */
	public Boolean getOverallStopStatus()
	{
		return overallStopStatus;
	}

	public void setOverallStopStatus(Boolean overallStopStatus)
	{
		this.overallStopStatus = overallStopStatus;
	}

	public Boolean isError()
	{
		return error;
	}

	public void setError(Boolean error)
	{
		this.error = error;
	}

}
