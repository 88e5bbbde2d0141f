/*
 * Holds a clone-split status report: per-item status results, a numeric status, the job's
 * OperationState, and an error flag. Unlike the other fields, status is a primitive int and so
 * reads 0 before it is set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.OperationState;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStatusResult;

public class CloneSplitStatusOutput
{
	private ArrayOfSplitStatusResult arrayOfSplitStatusResult;
	private int status;
	/**
	 * Null until set; it is independent of the numeric status field above.
	 */
	private OperationState jobStatus;
	private Boolean error;

	public ArrayOfSplitStatusResult getArrayOfSplitStatusResult()
	{
		return arrayOfSplitStatusResult;
	}

	public void setArrayOfSplitStatusResult(ArrayOfSplitStatusResult arrayOfSplitStatusResult)
	{
		this.arrayOfSplitStatusResult = arrayOfSplitStatusResult;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public OperationState getJobStatus()
	{
		return jobStatus;
	}

	public void setJobStatus(OperationState jobStatus)
	{
		this.jobStatus = jobStatus;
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
