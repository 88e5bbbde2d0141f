package com.soltevo.snapfile.api;

import java.io.Serializable;
import java.util.Set;

/**
 * This is for use within the API layer.  This class implements no functionality, and is only
 * used for communicating snap point information with the client.
 */
public class SnapPointInfo implements Serializable
{
    /**
     * Package-private, so classes in this package can read and write these sets directly,
     * bypassing the setters.
     */
    Set<SnapshotInfo> snapshots;
    Set<StorageComponentInfo> storageComponentInfos;

    public SnapPointInfo() {
    }

    /**
     * Both sets are kept by reference. Either may be null when the no-argument constructor is
     * used.
     */
    public SnapPointInfo(Set<SnapshotInfo> snapshots, Set<StorageComponentInfo> storageComponentInfos)
    {
        this.snapshots = snapshots;
        this.storageComponentInfos = storageComponentInfos;
    }

    public Set<SnapshotInfo> getSnapshots() { return snapshots; }

    public Set<StorageComponentInfo> getStorageComponentInfos() { return storageComponentInfos; }

    public void setSnapshots(Set<SnapshotInfo> snapshots) { this.snapshots = snapshots; }
    public void setStorageComponentInfos(Set<StorageComponentInfo> storageComponentInfos) {
        this.storageComponentInfos = storageComponentInfos;
    }
}
