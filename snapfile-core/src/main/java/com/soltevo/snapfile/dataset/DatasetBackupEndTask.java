/*
 * Closes a backup by passing the dataset name and the backup version, such as the one
 * DatasetBackupStartTask returns, to the controller's endBackup. Both setters must run before
 * execute; null values are forwarded as they are, and any controller exception propagates.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DatasetBackupEndTask implements Task {

	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

	private String datasetName;
	private Integer backupVersion;
	
	@Override
	public void execute() throws Exception {
		snapDriveDatasetSnapshotController.endBackup(datasetName, backupVersion);
	}

	@TaskInput
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	@TaskInput
	public void setBackupVersion(Integer backupVersion) {
		this.backupVersion = backupVersion;
	}

}
