/*
 * Carries one snap point group to the client: a set of snap point infos, a free-text description,
 * and optional protection details held in a ProtectionInfo. The two-argument constructor leaves
 * the protection details absent, while the four-argument constructor builds them from a dataset
 * name and a backup version. getDatasetName and getBackupVersion read through to those details and
 * return null when none are set. The set passed in or set later is stored by reference, not
 * copied.
 */
package com.soltevo.snapfile.api;

import java.io.Serializable;
import java.util.Set;

/**
 * This is for use within the API layer.  This class implements no functionality, and is only
 * used for communicating snap point group information with the client.
 */
public class SnapPointGroupInfo implements Serializable {

	private Set<SnapPointInfo> snapPointInfos;
	private String description;
	private ProtectionInfo protectionInfo;

	public SnapPointGroupInfo() {}

	public SnapPointGroupInfo(String description, Set<SnapPointInfo> snapPointInfos) {
		this.snapPointInfos = snapPointInfos;
		this.description = description;
		// A null ProtectionInfo marks a group without protection details, which the dataset and
		// backup getters below check for.
		this.protectionInfo = null;
	}
	public SnapPointGroupInfo(String description, Set<SnapPointInfo> snapPointInfos,
			String datasetName, Integer backupVersion) {
		this.snapPointInfos = snapPointInfos;
		this.description = description;
		this.protectionInfo = new ProtectionInfo(datasetName, backupVersion);
	}

	public String getDescription() { return description; }

	public ProtectionInfo getProtectionInfo() { return protectionInfo; }
	/**
	 * Returns null in two cases: when no ProtectionInfo is set, or when the ProtectionInfo itself
	 * holds a null dataset name.
	 */
	public String getDatasetName() {
		if (protectionInfo != null)
			return protectionInfo.getDatasetName();
		return null;
	}
	public Integer getBackupVersion() {
		if (protectionInfo != null)
			return protectionInfo.getBackupVersion();
		return null;
	}

	public Set<SnapPointInfo> getSnapPointInfos() { return snapPointInfos; }



	public void setSnapPointInfos(Set<SnapPointInfo> snapPointInfos) { this.snapPointInfos = snapPointInfos; }

	public void setDescription(String description) { this.description = description; }

	public void setProtectionInfo(final ProtectionInfo protectionInfo) {
		this.protectionInfo = protectionInfo;
	}
}
