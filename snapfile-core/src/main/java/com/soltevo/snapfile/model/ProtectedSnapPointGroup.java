/*
 * A snap point group that also carries a dataset name and a backup version. It is built either
 * from explicit parts or by taking the description and snap points of an existing group, through
 * the parent's accessors.
 */
package com.soltevo.snapfile.model;

import java.util.Set;

public class ProtectedSnapPointGroup extends SnapPointGroup {

	private String datasetName;
	private Integer backupVersion;
	 
	public ProtectedSnapPointGroup(SnapPointGroup snapPointGroup, String datasetName, Integer backupVersion) {
		this(snapPointGroup.getDescription(), snapPointGroup.getSnapPoints(), datasetName, backupVersion);
	}

	public ProtectedSnapPointGroup(String description, Set<SnapPoint> snapPoints, String datasetName,
			Integer backupVersion) {
		super(description, snapPoints);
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
