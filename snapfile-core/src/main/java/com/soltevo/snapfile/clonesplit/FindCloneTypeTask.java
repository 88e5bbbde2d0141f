/*
 * Prototype-scoped flow task that determines what kind of clone a connection sits on. It gathers
 * the operables under the connection's connected root storage components with the collector
 * visitor. The controller then classifies them as a CloneType, which becomes the task output. The
 * connection must be injected before execute, and the output is null until execute completes.
 */
package com.soltevo.snapfile.clonesplit;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.common.CloneType;
import com.soltevo.snapfile.common.visitors.SnapDriveOperableCollectorVisitor;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class FindCloneTypeTask implements Task {

    private Connection connection;
    private CloneType cloneType;

    @Autowired
    private SnapDriveCloneSplitController snapDriveCloneSplitController;

    @Override
    public void execute() throws Exception {
        Set<StorageComponent> connectedRootStorageComponents = connection.getConnectedRootStorageComponents();
        SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables =
                SnapDriveOperableCollectorVisitor.snapDriveOperablesFor(connectedRootStorageComponents);
        // The controller's result is stored as is, with no further checks.
        cloneType = snapDriveCloneSplitController.findCloneType(snapDriveOperables);
    }

    @TaskOutput
    public CloneType getCloneType() {
        return cloneType;
    }

    @TaskInput
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
