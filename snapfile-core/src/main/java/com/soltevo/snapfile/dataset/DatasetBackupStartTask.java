/*
 * Opens a backup of a dataset through the SnapDrive dataset snapshot controller and outputs the
 * version number the controller returns, together with a delete scope. The inputs must be set
 * before execute, and both outputs stay null until it returns.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapfile.api.DeleteScope;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DatasetBackupStartTask implements Task {
	
	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;
	
	private String datasetName;
	private RetentionType retentionClass;
	private SnapPointGroup snapPointGroup;
	private Integer backupVersion;
	private DeleteScope deleteScope;
	
	@Override
	public void execute() throws Exception {
		// The snap point group's description becomes the backup description, so a null group
		// throws NullPointerException before the controller is ever called.
		backupVersion = snapDriveDatasetSnapshotController.startBackup(datasetName, snapPointGroup.getDescription(), retentionClass);
		// The scope is always SECONDARY whatever the inputs, and it is set only after startBackup
		// returns, so a failed start leaves it null.
		deleteScope = DeleteScope.SECONDARY;
	}

	@TaskInput
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	@TaskInput
	public void setRetentionClass(RetentionType retentionClass) {
		this.retentionClass = retentionClass;
	}
	
	@TaskInput
	public void setSnapPointGroup(SnapPointGroup snapPointGroup) {
		this.snapPointGroup = snapPointGroup;
	}
	
	@TaskOutput
	public Integer getBackupVersion() {
		return backupVersion;
	}
	
	@TaskOutput
	public DeleteScope getDeleteScope() {
		return deleteScope;
	}

}
