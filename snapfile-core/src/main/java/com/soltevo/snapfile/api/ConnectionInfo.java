package com.soltevo.snapfile.api;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable, so the map and its StorageComponentInfo keys and values must also be serializable
 * for instances to serialize.
 */
public class ConnectionInfo implements Serializable {

	//Maps connected node/lun/vserver/volume/snap/filer in the service's group to the actual (connected) node/lun/vserver/volume/snap/filer
	private Map<StorageComponentInfo, StorageComponentInfo> storageComponentInfos;
	private Integer backupCopyId;

	public ConnectionInfo() {
	}

	/**
	 * 
	 * @param storageComponentInfos
	 *            Maps connected node/lun/vserver/volume/snap/filer in the service's group to the actual (connected) node/lun/vserver/volume/snap/filer. In case of connection to secondary we will have entries for nodes
	 *            and vservers.
	 * @param backupCopyId
	 *            may be null if service was connected from a protected dataset's primary.
	 */
	public ConnectionInfo(Map<StorageComponentInfo, StorageComponentInfo> storageComponentInfos, Integer backupCopyId) {
		super();
		this.storageComponentInfos = storageComponentInfos;
		this.backupCopyId = backupCopyId;
	}

	public Map<StorageComponentInfo, StorageComponentInfo> getStorageComponentInfos() {
		return storageComponentInfos;
	}

	public void setStorageComponentInfos(Map<StorageComponentInfo, StorageComponentInfo> storageComponentInfos) {
		this.storageComponentInfos = storageComponentInfos;
	}

	/**
	 * Gets the current path in the connect point group, when given the original path used during taking the snapshot.
	 * 
	 * @param sourcePath
	 *            the original path
	 * @return the connected path, or null if the source path is not mapped
	 */
	public String getConnectedPath(String sourcePath) {
		// Scans the entries rather than calling get, because keys are matched by absolute
		// identifier, not by key equality. The first match wins, in the map's iteration order. A
		// null map throws.
		for (Map.Entry<StorageComponentInfo, StorageComponentInfo> entry : storageComponentInfos.entrySet()) {
			StorageComponentInfo sourceComponent = entry.getKey();
			StorageComponentInfo connectedComponent = entry.getValue();

			if (sourceComponent.getAbsoluteIdentifier().equals(sourcePath)) {
				return connectedComponent.getAbsoluteIdentifier();
			}
		}
		return null;
	}

	/**
	 * Primary is defined only by a null backupCopyId, so setting the id to null makes this true.
	 */
	public boolean isFromPrimary() {
		return backupCopyId == null;
	}

	public Integer getBackupCopyId() {
		return backupCopyId;
	}

	public void setBackupCopyId(Integer backupCopyId) {
		this.backupCopyId = backupCopyId;
	}

}
