/*
 * Holds the final outcome of clone-split jobs: the per-job results array, an overall result and an
 * error flag. The Boolean flags stay null until set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitJobResult;

public class CloneSplitFinalOutput
{
	private ArrayOfSplitJobResult arrayOfSplitJobResult;
	private Boolean overallResult;
	private Boolean error;

	public ArrayOfSplitJobResult getArrayOfSplitJobResult()
	{
		return arrayOfSplitJobResult;
	}

	public void setArrayOfSplitJobResult(ArrayOfSplitJobResult arrayOfSplitJobResult)
	{
		this.arrayOfSplitJobResult = arrayOfSplitJobResult;
	}

	public Boolean getOverallResult()
	{
		return overallResult;
	}

	public void setOverallResult(Boolean overallResult)
	{
		this.overallResult = overallResult;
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
