/*
 * Prototype-scoped flow task that fetches the final result of a clone-split job by its job ID,
 * which the flow injects before execute; the result is kept as the task output.
 */
package com.soltevo.snapfile.clonesplit;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.result.CloneSplitFinalOutput;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CloneSplitFinalTask implements Task {

    private String jobId;
    private CloneSplitFinalOutput cloneSplitFinalOutput;

    @Autowired
    private SnapDriveCloneSplitController cloneSplitController;

    @Override
    public void execute() throws Exception {
        // The job ID is passed through as given, so a null or unknown ID is left for the
        // controller to handle.
        cloneSplitFinalOutput = cloneSplitController.cloneSplitFinal(jobId);
    }

    @TaskInput
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    @TaskOutput
    public CloneSplitFinalOutput getCloneSplitFinalOutput() {
        return cloneSplitFinalOutput;
    }
}
