/*
 * Prototype-scoped flow task that asks the clone-split controller for an estimate covering
 * everything a connection reaches. It takes the connection's connected root storage components and
 * has the collector visitor gather the operables beneath them. It then stores the controller's
 * answer for the flow to read back. The connection must be set before execute, and the output
 * getter returns null until execute has completed.
 */
package com.soltevo.snapfile.clonesplit;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.common.visitors.SnapDriveOperableCollectorVisitor;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.result.CloneSplitEstimateOutput;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CloneSplitEstimateTask implements Task {

    private Connection connection;
    private CloneSplitEstimateOutput cloneSplitEstimateOutput;

    @Autowired
    private SnapDriveCloneSplitController snapDriveCloneSplitController;

    @Override
    public void execute() throws Exception {
        Set<StorageComponent> connectedRootStorageComponents = connection.getConnectedRootStorageComponents();
        SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables =
                SnapDriveOperableCollectorVisitor.snapDriveOperablesFor(connectedRootStorageComponents);
        // Whatever the controller returns, including null, becomes the task output unchanged.
        cloneSplitEstimateOutput = snapDriveCloneSplitController.cloneSplitEstimate(snapDriveOperables);
    }

    @TaskOutput
    public CloneSplitEstimateOutput getCloneSplitEstimateOutput() {
        return cloneSplitEstimateOutput;
    }

    @TaskInput
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
