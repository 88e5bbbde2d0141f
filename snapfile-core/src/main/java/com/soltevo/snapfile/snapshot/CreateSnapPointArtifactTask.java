/*
 * Builds a snap point from this host's canonical name, the root storage components and the taken
 * snapshot buckets, then serializes it into a SnapPointArtifact. Both inputs should be set before
 * execute runs, and the output stays null until it does.
 */
package com.soltevo.snapfile.snapshot;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.api.SnapPointArtifact;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each use its own instance, because inputs and output are kept in fields.
 */
@Scope("prototype")
@Component
public class CreateSnapPointArtifactTask implements Task {

    @Autowired
    private ObjectSerializer objectSerializer;
    private Set<TakenSnapshotBucket> snapshotBuckets;
    private Set<StorageComponent> rootStorageComponents;
    private SnapPointArtifact snapPointArtifact;

    @Override
    public void execute() throws Exception {
        // The host name is read when execute runs, so the artifact records the machine that ran
        // the task.
        snapPointArtifact = new SnapPointArtifact(objectSerializer.write(new SnapPoint(Utils.getCanonicalLocalHostName(),
                rootStorageComponents, snapshotBuckets)));
    }

    @TaskInput
    public void setRootStorageComponents(Set<StorageComponent> rootStorageComponents) {
        this.rootStorageComponents = rootStorageComponents;
    }

    @TaskInput
    public void setTakenSnapshotBuckets(Set<TakenSnapshotBucket> snapshotBuckets) {
        this.snapshotBuckets = snapshotBuckets;
    }

    /**
     * Returns null if execute has not run or has thrown.
     */
    @TaskOutput
    public SnapPointArtifact getSnapPointArtifact() {
        return snapPointArtifact;
    }

}
