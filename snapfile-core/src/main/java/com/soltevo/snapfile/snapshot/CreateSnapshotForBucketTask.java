/*
 * Takes one snapshot for a bucket through the SnapDrive controller and adds the taken bucket to a
 * set. That set is passed back as output, so repeated runs can gather their results into one set.
 */
package com.soltevo.snapfile.snapshot;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.model.SnapshotBucket;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CreateSnapshotForBucketTask implements Task {

    private SnapshotBucket snapshotBucket;
    private Set<TakenSnapshotBucket> takenSnapshotBuckets;
    @Autowired
    private SnapDriveSnapshotController snapDriveSnapshotController;

    @Override
    public void execute() throws Exception {
        // Without an input set a new one is started; a supplied set is changed in place and
        // returned as the same object.
        if (takenSnapshotBuckets == null) {
            takenSnapshotBuckets = new HashSet<>();
        }
        // If takeSnapshot throws, nothing is added and the set keeps its earlier entries.
        takenSnapshotBuckets.add(snapDriveSnapshotController.takeSnapshot(snapshotBucket));
    }

    @TaskInput
    public void setSnapshotBucket(SnapshotBucket snapshotBucket) {
        this.snapshotBucket = snapshotBucket;
    }

    @TaskInput
    public void setTakenSnapshotBuckets(Set<TakenSnapshotBucket> takenSnapshotBuckets) {
        this.takenSnapshotBuckets = takenSnapshotBuckets;
    }

    @TaskOutput
    public Set<TakenSnapshotBucket> getTakenSnapshotBuckets() {
        return takenSnapshotBuckets;
    }

}
