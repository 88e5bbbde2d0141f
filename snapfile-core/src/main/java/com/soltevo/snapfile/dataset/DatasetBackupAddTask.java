/*
 * Adds snapshots to an existing backup by handing a snap point, its group, the dataset name and
 * the backup version to the SnapDrive dataset snapshot controller's addSnapshotsToBackup. It has
 * no output. The four setters must run before execute, which passes the fields exactly as they
 * stand, nulls included. Any exception from the controller propagates out of execute and so fails
 * the step.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DatasetBackupAddTask implements Task {

	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

	
	private String datasetName;
	private Integer backupVersion;
	private SnapPointGroup snapPointGroup;
	private SnapPoint snapPoint;

	@Override
	public void execute() throws Exception {
		snapDriveDatasetSnapshotController.addSnapshotsToBackup(datasetName, backupVersion, snapPointGroup, snapPoint);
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

	@TaskInput
	public void setSnapPoint(SnapPoint snapPoint) {
		this.snapPoint = snapPoint;
	}
}
