/*
 * Result of an AutoSupport log operation, carrying the storage system name that the operation
 * reports; it stays null until set.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.soap.OperationResult;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("Eq")
public class LogAutoSupportResult extends OperationResult {
	private String storageSystemName;

	public String getStorageSystemName() {
		return storageSystemName;
	}

	public void setStorageSystemName(String storageSystemName) {
		this.storageSystemName = storageSystemName;
	}
}
