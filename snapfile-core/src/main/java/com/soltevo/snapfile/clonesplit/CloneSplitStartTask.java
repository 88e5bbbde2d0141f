/*
 * Prototype-scoped flow task that starts a clone split for a connection. It collects the operables
 * under the connection's connected root storage components and hands them to the controller. It
 * keeps the returned start output for the flow and logs the job ID it carries. The connection must
 * be injected through the @TaskInput setter before execute runs.
 */
package com.soltevo.snapfile.clonesplit;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.common.visitors.SnapDriveOperableCollectorVisitor;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.result.CloneSplitStartOutput;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CloneSplitStartTask implements Task {

    private Connection connection;
    private CloneSplitStartOutput cloneSplitStartOutput;
    /**
     * Static, so one logger serves every instance, even though each task instance is created per
     * request.
     */
    private static final NALogger logger = NALogger.getLogger();

    @Autowired
    private SnapDriveCloneSplitController snapDriveCloneSplitController;

    @Override
    public void execute() throws Exception {
        Set<StorageComponent> connectedRootStorageComponents = connection.getConnectedRootStorageComponents();
        SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables =
                SnapDriveOperableCollectorVisitor.snapDriveOperablesFor(connectedRootStorageComponents);
        cloneSplitStartOutput = snapDriveCloneSplitController.cloneSplitStart(snapDriveOperables);
        // The controller may return null; this guard skips only the log line, and the null output
        // is still exposed through the getter.
        if (cloneSplitStartOutput != null) {
            logger.internal("Job ID : " + cloneSplitStartOutput.getJobId());
        }
    }

    @TaskOutput
    public CloneSplitStartOutput getCloneSplitStartOutput() {
        return cloneSplitStartOutput;
    }

    @TaskInput
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
