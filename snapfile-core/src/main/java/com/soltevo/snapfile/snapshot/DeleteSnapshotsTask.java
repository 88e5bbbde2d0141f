/*
 * Deletes, through the SnapDrive controller, the snapshot of every taken bucket passed in.
 */
package com.soltevo.snapfile.snapshot;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DeleteSnapshotsTask implements Task {

    /**
     * Input only; the task produces no output.
     */
    private Set<TakenSnapshotBucket> takenSnapshotBuckets;
    @Autowired
    private SnapDriveSnapshotController snapDriveSnapshotController;

    @Override
    public void execute() throws Exception {
        // Deletes run in the set's iteration order; an exception from one delete stops the loop
        // and leaves the later snapshots in place. A null input set fails here.
        for (TakenSnapshotBucket snapshotBucket : takenSnapshotBuckets) {
            snapDriveSnapshotController.deleteSnapshot(snapshotBucket);
        }
    }

    @TaskInput
    public void setTakenSnapshotBuckets(Set<TakenSnapshotBucket> takenSnapshotBuckets) {
        this.takenSnapshotBuckets = takenSnapshotBuckets;
    }

}
