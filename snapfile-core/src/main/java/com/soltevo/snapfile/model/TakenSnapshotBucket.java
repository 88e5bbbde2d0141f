package com.soltevo.snapfile.model;

import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * TakenSnapshotBucket is an object that contains all of the information
 * about a set of taken snapshots.
 */
@SuppressWarnings("serial")
public class TakenSnapshotBucket implements SnapshotBucket, Serializable {

    /**
     * All fields are final and the sets are private copies, so equals and hashCode stay stable.
     * Instances serve as HashMap keys in SnapPoint.
     */
    private final String snapname;
    private final Set<SnapDriveOperable> snapDriveOperables;
    private final boolean isRelated;
    private final Set<Snapshot> snapshots;

    /**
     * Constructs a SnapshotBucket.
     *
     * @param snapname the name for the snapshots in this taken snapshot
     * @param snapDriveOperables the set of SnapDriveOperables that have been successfully snapshotted
     * @param isRelated boolean if this set of snapshots were related
     * @param snapshots the set of actual snapshots on the filer
     */
    public TakenSnapshotBucket(String snapname, Set<? extends SnapDriveOperable> snapDriveOperables,
            boolean isRelated, Set<Snapshot> snapshots) {
        this.snapname = snapname;
        this.isRelated = isRelated;
        // A null set becomes an empty set. Copying keeps the caller's later changes out of this
        // bucket's equality.
        this.snapDriveOperables = (snapDriveOperables == null) ? new HashSet<SnapDriveOperable>() : new HashSet<SnapDriveOperable>(snapDriveOperables);
        this.snapshots = (snapshots == null) ? new HashSet<Snapshot>() : new HashSet<Snapshot>(snapshots);
    }

    public SnapDriveOperableSet<SnapDriveOperable> getSnapDriveOperables() {
        return SnapDriveOperableSet.unmodifiableSet(snapDriveOperables);
    }

    public String getSnapname() {
        return snapname;
    }

    public boolean isRelated() {
        return isRelated;
    }


    /**
     * @return unmodifiable set of snapshots taken related to this snap
     */
    public Set<Snapshot> getSnapshots() {
        return Collections.unmodifiableSet(snapshots);
    }

    /**
     * Checks to see if this SnapshotBucket is consistent for storageComponent.
     *
     * @param storageComponent given StorageComponent
     * @return true if a Snapshot in this SnapshotBucket is consistent for storageComponent
     */
    public boolean isConsistentFor(StorageComponent storageComponent) {
        // Returns true at the first operable for which ModelUtils.isDiskwardFrom holds. With no
        // operables the result is always false.
        for (SnapDriveOperable consistentOperableInSnapshot : getSnapDriveOperables()) {
            if (ModelUtils.isDiskwardFrom(storageComponent, consistentOperableInSnapshot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the snapshots that are consistent for the given storageComponent.
     *
     * @param storageComponent given storage component
     * @return the snapshots consistent for the given storageComponent, or an empty set if none found
     */
    public Set<Snapshot> findSnapshotsFor(StorageComponent storageComponent) {
        return findSnapshotsFor(Collections.singleton(storageComponent));
    }

    /**
     * Finds the snapshots that are consistent for the given storageComponents.
     *
     * @param storageComponents given collection of storage components
     * @return the snapshots consistent for the given storageComponents, or an empty set if none found
     */
    public Set<Snapshot> findSnapshotsFor(Collection<? extends StorageComponent> storageComponents) {
        // Snapshots are matched by volume only, whatever their name. Volume equality ignores clone
        // state. Components with no collected volume add nothing.
        Set<Volume> volumes = VolumeCollectorVisitor.volumesFor(storageComponents);

        Set<Snapshot> consistentSnapshots = new HashSet<Snapshot>();
        // This costs one comparison per volume and snapshot pair.
        for (Volume volume : volumes) {
            for (Snapshot snapshot : snapshots) {
                if (volume.equals(snapshot.getVolume())) {
                    consistentSnapshots.add(snapshot);
                }
            }
        }

        return consistentSnapshots;
    }

    /**
     * The result is one path per snapshot, for example "storage:/vol/vol0:nightly".
     */
    public Set<String> getAbsolutePaths() {
        Set<String> absolutePaths = new HashSet<String>();
        for (Snapshot snapshot : snapshots) {
            absolutePaths.add(snapshot.getAbsolutePath());
        }

        return absolutePaths;
    }

    @Override
    public String toString() {
        return snapname;
    }

    @Override
    public int hashCode() {
        // The hash covers all four fields, matching equals.
        return new HashCodeBuilder().append(snapname).append(snapDriveOperables).
                append(isRelated).append(snapshots).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TakenSnapshotBucket)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        TakenSnapshotBucket other = (TakenSnapshotBucket) obj;
        return new EqualsBuilder().append(snapname, other.snapname).
                append(snapDriveOperables, other.snapDriveOperables).append(isRelated, other.isRelated).
                append(snapshots, other.snapshots).isEquals();
    }
}
