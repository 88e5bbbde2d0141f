/*
 * Deletes a backup, identified by dataset name, backup version and backup id, within the given
 * DeleteScope by forwarding these to the snapshot controller's deleteBackup; it has no output. The
 * inputs must be set first, and execute passes the fields unchanged, nulls included.
 * DatasetBackupStartTask outputs a DeleteScope of SECONDARY, which a flow can feed into
 * setDeleteScope here.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.api.DeleteScope;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DatasetBackupDeleteTask implements Task {
	
	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;
	
	private String datasetName;
	private Integer backupVersion;
	private Integer backupId;
	private DeleteScope deleteScope;
	
	@Override
	public void execute() throws Exception {
		snapDriveDatasetSnapshotController.deleteBackup(datasetName, backupVersion, backupId, deleteScope);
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
	public void setBackupId(Integer backupId) {
		this.backupId = backupId;
	}

	@TaskInput
	public void setDeleteScope(DeleteScope deleteScope) {
		this.deleteScope = deleteScope;
	}

}
