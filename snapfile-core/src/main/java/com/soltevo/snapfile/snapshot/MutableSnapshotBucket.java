/*
 * Mutable holder that the partitioning task fills with operables and then names; other code reads
 * it through the SnapshotBucket interface.
 */
package com.soltevo.snapfile.snapshot;

import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapshotBucket;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

class MutableSnapshotBucket implements SnapshotBucket, Serializable {

    /**
     * Set once at construction: true for buckets built from related sets, false for the catch-all
     * and for a lone unrelated operable that spans volumes.
     */
    private boolean isRelated;
    private SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables;
    private String snapname;

    public MutableSnapshotBucket(boolean isRelated) {
        this.isRelated = isRelated;
        this.snapDriveOperables = new SnapDriveOperableSet<SnapDriveOperable>();
    }

    protected boolean isEmpty() {
        return snapDriveOperables.isEmpty();
    }

    void add(SnapDriveOperable snapDriveOperable) {
        snapDriveOperables.add(snapDriveOperable);
    }

    void addAll(Collection<? extends SnapDriveOperable> snapDriveOperables) {
        this.snapDriveOperables.addAll(snapDriveOperables);
    }

    @Override
    public SnapDriveOperableSet<SnapDriveOperable> getSnapDriveOperables() {
        // Returns the live set, so a caller's changes show up in the bucket.
        return snapDriveOperables;
    }

    public Set<Volume> getVolumes() {
        return snapDriveOperables.getVolumes();
    }

    @Override
    public boolean isRelated() {
        return isRelated;
    }

    /**
     * Stays null until the partitioning task names the bucket.
     */
    public void setSnapname(String snapname) {
        this.snapname = snapname;
    }

    @Override
    public String getSnapname() {
        return snapname;
    }

}
