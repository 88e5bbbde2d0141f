/*
 * Immutable record of where one backup copy lives: its copy id, the node holding it, and whether
 * it is the primary location.
 */
package com.soltevo.snapfile.api;

public class BackupLocation {
	private final Integer backupCopyId;
	private final String nodeName;
	private final boolean isPrimary;

	public BackupLocation(Integer backupCopyId, String nodeName, boolean isPrimary) {
		super();
		this.backupCopyId = backupCopyId;
		this.nodeName = nodeName;
		this.isPrimary = isPrimary;
	}

	/**
	 * @return Possibly null if is the primary backup location.
	 */
	public Integer getBackupCopyId() {
		return backupCopyId;
	}

	public boolean isPrimary() {
		return isPrimary;
	}

	public String getNodeName() {
		return nodeName;
	}
}
