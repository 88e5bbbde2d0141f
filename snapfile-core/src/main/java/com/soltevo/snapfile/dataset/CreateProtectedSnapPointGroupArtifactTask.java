/*
 * Wraps a snap point group, with the dataset name and backup version it belongs to, in a
 * ProtectedSnapPointGroup, serializes it through the injected ObjectSerializer and exposes the
 * written form as a ProtectedSnapPointGroupArtifact. The inputs must be set before execute, and
 * the output getter returns null until execute succeeds. Prototype scope keeps these per-run
 * fields apart from other flows.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.ProtectedSnapPointGroupArtifact;
import com.soltevo.snapfile.model.ProtectedSnapPointGroup;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CreateProtectedSnapPointGroupArtifactTask implements Task {
	
	@Autowired
	private ObjectSerializer objectSerializer;

	private String datasetName;
	private Integer backupVersion;
	private SnapPointGroup snapPointGroup;
	private ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact;
	
	@Override
	public void execute() throws Exception {
		// If serialization throws, the exception leaves execute and the artifact field keeps its
		// previous value.
		protectedSnapPointGroupArtifact = new ProtectedSnapPointGroupArtifact(
				objectSerializer.write(new ProtectedSnapPointGroup(snapPointGroup, datasetName, backupVersion)));
	}

	@TaskInput
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	@TaskInput
	public void setBackupVersion(Integer backupVersion) {
		this.backupVersion = backupVersion;
	}

	@TaskInput
	public void setSnapPointGroup(SnapPointGroup snapPointGroup) {
		this.snapPointGroup = snapPointGroup;
	}

	@TaskOutput
	public ProtectedSnapPointGroupArtifact getProtectedSnapPointGroupArtifact() {
		return protectedSnapPointGroupArtifact;
	}

}
