/*
 * Holds the outcome of a clone-split estimate: the per-item results, one consolidated result,
 * whether the split can go ahead, and an error flag, each filled in through its setter. The flags
 * are Boolean objects that stay null until set, so unboxing the getter results to boolean would
 * throw at that point.
 */
package com.soltevo.snapfile.result;

import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitEstimateResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitEstimateResult;

public class CloneSplitEstimateOutput
{
	private ArrayOfSplitEstimateResult arrayOfSplitEstimateResult;
	/**
	 * Separate from the array above; the two are set independently, and nothing here derives one
	 * from the other.
	 */
	private SplitEstimateResult consolidatedSplitEstimateResult;
	private Boolean canPerformCloneSplit;
	private Boolean error;

	public ArrayOfSplitEstimateResult getArrayOfSplitEstimateResult()
	{
		return arrayOfSplitEstimateResult;
	}

	public void setArrayOfSplitEstimateResult(ArrayOfSplitEstimateResult arrayOfSplitEstimateResult)
	{
		this.arrayOfSplitEstimateResult = arrayOfSplitEstimateResult;
	}

	public SplitEstimateResult getConsolidatedSplitEstimateResult()
	{
		return consolidatedSplitEstimateResult;
	}

	public void setConsolidatedSplitEstimateResult(SplitEstimateResult consolidatedSplitEstimateResult)
	{
		this.consolidatedSplitEstimateResult = consolidatedSplitEstimateResult;
	}

	public Boolean getCanPerformCloneSplit()
	{
		return canPerformCloneSplit;
	}

	public void setCanPerformCloneSplit(Boolean canPerformCloneSplit)
	{
		this.canPerformCloneSplit = canPerformCloneSplit;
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
