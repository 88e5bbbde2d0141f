/*
 * Wraps a CloneSplitStartOutput in an OperationResult so start results travel with the common
 * operation outcome; the output is null until set.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "Se", "Eq" }, justification = "Objects of this class are never serialized.")
public class CloneSplitStartResult extends OperationResult
{
	private CloneSplitStartOutput cloneSplitStartOutput;

	public CloneSplitStartOutput getCloneSplitStartOutput()
	{
		return cloneSplitStartOutput;
	}

	public void setCloneSplitStartOutput(CloneSplitStartOutput cloneSplitStartOutput)
	{
		this.cloneSplitStartOutput = cloneSplitStartOutput;
	}
}
