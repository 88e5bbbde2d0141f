/*
 * Bundles a dataset name, backup version, backup copy id and temporary primary volume into one
 * DatasetProtectionParameters value for later flow steps. All four setters must run before
 * execute, which copies whatever the fields hold at that moment, nulls included; the output getter
 * returns null until execute has run. Prototype scope gives each Spring lookup its own instance,
 * so these fields are not shared between flows.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CreateDatasetProtectionParametersTask implements Task {

	private String datasetName;
	private Integer backupVersion;
	private Integer backupCopyId;
	private String tempVolumeOnPrimary;
	private DatasetProtectionParameters datasetProtectionParameters;
	
	@Override
	public void execute() throws Exception {
		datasetProtectionParameters = new DatasetProtectionParameters(datasetName, backupVersion, backupCopyId, tempVolumeOnPrimary);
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

	@TaskInput
	public void setTempVolumeOnPrimary(String tempVolumeOnPrimary) {
		this.tempVolumeOnPrimary = tempVolumeOnPrimary;
	}

	@TaskOutput
	public DatasetProtectionParameters getDatasetProtectionParameters() {
		return datasetProtectionParameters;
	}
	
}
