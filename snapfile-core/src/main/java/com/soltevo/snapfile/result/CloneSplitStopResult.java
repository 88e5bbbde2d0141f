/*
 * Wraps a CloneSplitStopOutput in an OperationResult so stop results travel with the common
 * operation outcome; the output is null until set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value ={ "Se", "Eq" }, justification = "Objects of this class are never serialized.")
public class CloneSplitStopResult extends OperationResult
{
	private CloneSplitStopOutput cloneSplitStopOutput;

	public CloneSplitStopOutput getCloneSplitStopOutput()
	{
		return cloneSplitStopOutput;
	}

	public void setCloneSplitStopOutput(CloneSplitStopOutput cloneSplitStopOutput)
	{
		this.cloneSplitStopOutput = cloneSplitStopOutput;
	}

}
