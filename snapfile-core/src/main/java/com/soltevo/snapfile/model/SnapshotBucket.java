package com.soltevo.snapfile.model;

import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

/**
 * Parent interface for all snapshot interfaces
 */
public interface SnapshotBucket {

    /**
     * @return the snapshot name for this SnapshotBucket
     */
    public String getSnapname();

    /**
     * Gets the SnapDrive operables associated with this Snapshot
     *
     * @return the SnapDrive operables of this Snapshot
     */
    public SnapDriveOperableSet<SnapDriveOperable> getSnapDriveOperables();

    /**
     * Methods returns whether or not the Snapshots in this bucket were related
     *
     * @return true if related.  False otherwise
     */
    public boolean isRelated();
}
