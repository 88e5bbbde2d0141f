/*
 * Wraps a CloneSplitStatusOutput in an OperationResult so status reports travel with the common
 * operation outcome; the output is null until set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "Se", "Eq" }, justification = "Objects of this class are never serialized.")
public class CloneSplitStatusResult extends OperationResult
{
	private CloneSplitStatusOutput cloneSplitStatusOutput;

	public CloneSplitStatusOutput getCloneSplitStatusOutput()
	{
		return cloneSplitStatusOutput;
	}

	public void setCloneSplitStatusOutput(CloneSplitStatusOutput cloneSplitStatusOutput)
	{
		this.cloneSplitStatusOutput = cloneSplitStatusOutput;
	}
}
