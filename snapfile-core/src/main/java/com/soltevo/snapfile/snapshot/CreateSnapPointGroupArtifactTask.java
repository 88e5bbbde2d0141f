/*
 * Serializes the given snap point group and wraps the result in a SnapPointGroupArtifact output.
 * The group input should be set before execute runs, and the output stays null until it does.
 */
package com.soltevo.snapfile.snapshot;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.SnapPointGroupArtifact;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope keeps each use's input and output in a separate instance.
 */
@Scope("prototype")
@Component
public class CreateSnapPointGroupArtifactTask implements Task {

    @Autowired
    private ObjectSerializer objectSerializer;
    private SnapPointGroup snapPointGroup;
    private SnapPointGroupArtifact snapPointGroupArtifact;

    @Override
    public void execute() throws Exception {
        // Running execute again on the same instance overwrites the earlier artifact.
        snapPointGroupArtifact = new SnapPointGroupArtifact(objectSerializer.write(snapPointGroup));
    }

    @TaskInput
    public void setSnapPointGroup(SnapPointGroup snapPointGroup) {
        this.snapPointGroup = snapPointGroup;
    }

    @TaskOutput
    public SnapPointGroupArtifact getSnapPointGroupArtifact() {
        return snapPointGroupArtifact;
    }

}
