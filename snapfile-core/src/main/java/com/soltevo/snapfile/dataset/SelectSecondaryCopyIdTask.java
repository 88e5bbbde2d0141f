/*
 * Settles which backup copy id a later step should use. A caller-supplied nonzero id passes
 * through unchanged; otherwise the task asks the snapshot controller for the backup's locations
 * and takes the first one that is not on the primary. The chosen id is the task's output, and
 * execute fails if no secondary location exists.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.api.BackupLocation;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class SelectSecondaryCopyIdTask implements Task {

	private static final NALogger logger = NALogger.getLogger();
	
	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;
	
	private String datasetName;
	private Integer backupVersion;
	private Integer backupCopyId;
	
	@Override
	public void execute() throws Exception {
		// Null and zero both mean unspecified, so a caller passing 0 gets the same lookup as one
		// passing nothing.
		if (backupCopyId == null || backupCopyId == 0) {
			List<BackupLocation> backupLocations = snapDriveDatasetSnapshotController.getBackupLocations(datasetName, backupVersion);
			// Cleared so that a zero input cannot survive as the output when no secondary is
			// found.
			backupCopyId = null;
			for (BackupLocation backupLocation : backupLocations) {
				// Order matters: with locations [primary, copy 7, copy 9], copy 7 is picked and
				// the loop stops.
				if (!backupLocation.isPrimary()) {
					backupCopyId = backupLocation.getBackupCopyId();
					logger.internal("Selected copyId " + backupCopyId + " from node " + backupLocation.getNodeName() + " for backup version " + backupVersion + " of dataset " + datasetName);
					break;
				}
			}
			// An empty list, or one holding only primary locations, ends here with a
			// RuntimeException carrying the message that logger.error returns.
			if (backupCopyId == null) {
				throw new RuntimeException(logger.error(MsgKey.CONNECTION_NO_SECONDARY_COPIES, new Object[]{backupVersion, datasetName}));
			}
		} else {
			logger.internal("Using copyId " + backupCopyId + " as specified by caller for backup version " + backupVersion + " of dataset " + datasetName);
		}
	}

	@TaskInput
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	@TaskInput
	public void setBackupCopyId(Integer copyId) {
		this.backupCopyId = copyId;
	}

	@TaskInput
	public void setBackupVersion(Integer backupVersion) {
		this.backupVersion = backupVersion;
	}
	
	@TaskOutput
	public Integer getBackupCopyId() {
		return backupCopyId;
	}

}
