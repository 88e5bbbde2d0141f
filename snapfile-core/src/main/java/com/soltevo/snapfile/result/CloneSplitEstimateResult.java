/*
 * Wraps a CloneSplitEstimateOutput in an OperationResult so the estimate travels with the common
 * operation outcome; the output is null until set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "Se", "Eq" }, justification = "Objects of this class are never serialized.")
public class CloneSplitEstimateResult extends OperationResult
{
	private CloneSplitEstimateOutput cloneSplitEstimateOutput;

	public CloneSplitEstimateOutput getCloneSplitEstimateOutput()
	{
		return cloneSplitEstimateOutput;
	}

	public void setCloneSplitEstimateOutput(CloneSplitEstimateOutput cloneSplitEstimateOutput)
	{
		this.cloneSplitEstimateOutput = cloneSplitEstimateOutput;
	}

}
