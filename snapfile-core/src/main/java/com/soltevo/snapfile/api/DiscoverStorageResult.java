/*
 * Result of storage discovery, holding the set of StorageComponentInfo found.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.soap.OperationResult;

import java.util.Set;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("Eq")
public class DiscoverStorageResult extends OperationResult {
	/**
	 * Package-private, so classes in this package may fill it without the setter; it stays null
	 * until set.
	 */
	Set<StorageComponentInfo> storageComponentInfos;

	public Set<StorageComponentInfo> getStorageComponentInfos() {
		return storageComponentInfos;
	}

	public void setStorageComponentInfos(Set<StorageComponentInfo> storageComponents) {
		this.storageComponentInfos = storageComponents;
	}
}
