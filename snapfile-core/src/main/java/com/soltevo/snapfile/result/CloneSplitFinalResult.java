/*
 * Wraps a CloneSplitFinalOutput in an OperationResult. The FindBugs suppression covers
 * serialization and equals warnings on the grounds given in its justification.
 */
package com.soltevo.snapfile.result;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "Se", "Eq" }, justification = "Objects of this class are never serialized.")
public class CloneSplitFinalResult extends OperationResult
{
	private CloneSplitFinalOutput cloneSplitFinalOutput;

	public CloneSplitFinalOutput getCloneSplitFinalOutput()
	{
		return cloneSplitFinalOutput;
	}

	public void setCloneSplitFinalOutput(CloneSplitFinalOutput cloneSplitFinalOutput)
	{
		this.cloneSplitFinalOutput = cloneSplitFinalOutput;
	}

}
