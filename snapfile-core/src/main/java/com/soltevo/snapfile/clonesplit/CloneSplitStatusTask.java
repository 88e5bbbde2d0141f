/*
 * Prototype-scoped flow task that queries the status of a clone-split job. The flow injects the
 * job ID, execute asks the controller for that job's status, and the getter exposes the result,
 * which stays null until execute has run.
 */
package com.soltevo.snapfile.clonesplit;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.result.CloneSplitStatusOutput;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CloneSplitStatusTask implements Task {

    private String jobId;
    private CloneSplitStatusOutput cloneSplitStatusOutput;

    @Autowired
    private SnapDriveCloneSplitController cloneSplitController;

    @Override
    public void execute() throws Exception {
        // Each call replaces the stored status, so running the same instance twice yields the
        // latest answer.
        cloneSplitStatusOutput = cloneSplitController.cloneSplitStatus(jobId);
    }

    @TaskInput
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    @TaskOutput
    public CloneSplitStatusOutput getCloneSplitStatusOutput() {
        return cloneSplitStatusOutput;
    }
}
