/*
 * Holds the outcome of starting a clone split: the job identifier, the per-item start results,
 * whether the split started, and an error flag. The Boolean flags stay null until their setters
 * are called.
 */
package com.soltevo.snapfile.result;

import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStartResult;

public class CloneSplitStartOutput
{
	/**
	 * A plain string copied in and out unchanged, with no format checks in this class.
	 */
	private String jobId;
	private ArrayOfSplitStartResult arrayOfSplitStartResult;
	private Boolean splitStarted;
	private Boolean error;

	public ArrayOfSplitStartResult getArrayOfSplitStartResult()
	{
		return arrayOfSplitStartResult;
	}

	public void setArrayOfSplitStartResult(ArrayOfSplitStartResult arrayOfSplitStartResult)
	{
		this.arrayOfSplitStartResult = arrayOfSplitStartResult;
	}

	public String getJobId()
	{
		return jobId;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public Boolean isSplitStarted()
	{
		return splitStarted;
	}

	public void setSplitStarted(Boolean splitStarted)
	{
		this.splitStarted = splitStarted;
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
