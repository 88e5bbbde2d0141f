/*
 * Serializable pair of a dataset name and a backup version, fixed by the two-argument constructor
 * since there are no setters; the no-argument constructor leaves both null.
 */
package com.soltevo.snapfile.api;

import java.io.Serializable;

public class ProtectionInfo implements Serializable {
	private String datasetName;
	private Integer backupVersion;

	public ProtectionInfo() {
	}

	public ProtectionInfo(String datasetName, Integer backupVersion) {
		super();
		this.datasetName = datasetName;
		this.backupVersion = backupVersion;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public Integer getBackupVersion() {
		return backupVersion;
	}

}
