package com.soltevo.snapfile.model;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a group of snapshots that are related and a group of StorageComponents that those snapshots represent.
 */
public class SnapPoint {

    /**
     * originatingHost is left out of equals and hashCode, so SnapPoints found on different hosts
     * with the same buckets and root components compare equal.
     */
    private final Set<TakenSnapshotBucket> snapshotBuckets;
    private final Set<? extends StorageComponent> rootStorageComponents;
    private final String originatingHost;

    /**
     * Constructs a SnapPoint.
     *
     * Defensively copies the input sets.
     * @param originatingHost the host that this SnapPoint was discovered on
     * @param rootStorageComponents StorageComponents associated with this SnapPoint
     * @param snapshotBuckets SnapshotBuckets associated with this SnapPoint
     */
    public SnapPoint(String originatingHost, Set<? extends StorageComponent> rootStorageComponents, Set<TakenSnapshotBucket> snapshotBuckets) {
        this.originatingHost = originatingHost;
        // A null set becomes an empty set. Both sets are copied, so later changes to the caller's
        // sets do not change this SnapPoint's equality or hash code.
        this.rootStorageComponents = (rootStorageComponents == null) ? new HashSet<StorageComponent>() : new HashSet<StorageComponent>(rootStorageComponents);
        this.snapshotBuckets = (snapshotBuckets == null) ? new HashSet<TakenSnapshotBucket>() : new HashSet<TakenSnapshotBucket>(snapshotBuckets);
    }

    /**
     * @return the host that discovered this SnapPoint
     */
    public String getOriginatingHost() {
        return originatingHost;
    }

    /**
     * @return unmodifiable set of the SnapshotBuckets associated with this SnapPoint
     */
    public Set<TakenSnapshotBucket> getSnapshotBuckets() {
        return Collections.unmodifiableSet(snapshotBuckets);
    }

    /**
     * @return all the Snapshots contained by this SnapPoint
     */
    public Set<Snapshot> getSnapshots() {
        // A new set is built on each call. A Snapshot present in several buckets appears once,
        // since Snapshot equality uses only name and volume.
        Set<Snapshot> snapshots = new HashSet<Snapshot>();
        for (TakenSnapshotBucket snapshotBucket : snapshotBuckets) {
            snapshots.addAll(snapshotBucket.getSnapshots());
        }
        return snapshots;
    }

    /**
     * @return unmodifiable set of StorageComponents associated with this SnapPoint
     */
    public Set<? extends StorageComponent> getRootStorageComponents() {
        return Collections.unmodifiableSet(rootStorageComponents);
    }

    /**
     * Finds a SnapshotBucket within this SnapPoint that includes the given StorageComponents.
     *
     * @param storageComponents given StorageComponents
     * @return a SnapshotBucket in this SnapPoint that includes the given storageComponents, or null if none found
     * @throws IllegalArgumentException if storage components are not contained by the same SnapshotBucket
     */
    public TakenSnapshotBucket findSnapshotBucketConsistentFor(Collection<? extends StorageComponent> storageComponents) {
        // The first bucket consistent for any one component becomes the result. Any other bucket
        // consistent for any component, even the same one, throws. Components that match no bucket
        // are ignored, and an empty collection returns null.
        TakenSnapshotBucket snapshotBucket = null;
        for (TakenSnapshotBucket testSnapshotBucket : snapshotBuckets) {
            for (StorageComponent storageComponent : storageComponents) {
                if (testSnapshotBucket.isConsistentFor(storageComponent)) {
                    if (snapshotBucket == null) {
                        snapshotBucket = testSnapshotBucket;
                    } else if (!snapshotBucket.equals(testSnapshotBucket)) {
                        // The snapshot paths of both conflicting buckets are gathered only for the
                        // exception message.
                        List<Set<String>> snapshotBucketSnapshotNames = CollectionUtils.transform(Arrays.asList(snapshotBucket,
                                testSnapshotBucket), new ArrayList<Set<String>>(), new Transformer<TakenSnapshotBucket, Set<String>>() {
                            @Override
                            public Set<String> transform(TakenSnapshotBucket bucket) {
                                return CollectionUtils.transform(bucket.getSnapshots(), new HashSet<String>(),
                                        new Transformer<Snapshot, String>() {
                                            @Override
                                            public String transform(Snapshot s) {
                                                return s.getAbsolutePath();
                                            }
                                });
                            }
                        });
                        throw new IllegalArgumentException(String.format(
                                "Storage components %s must be from same SnapshotBucket.  Found the following SnapshotBuckets: %s",
                                storageComponents, snapshotBucketSnapshotNames));
                    }
                }
            }
        }
        return snapshotBucket;
    }

    /**
     * Finds all the SnapshotBuckets in this SnapPoint that are consistent with the subset of storageComponents they
     * contain.
     *
     * @param storageComponents collection of storageComponents to find the snapshot buckets that are consistent with
     * @return a mapping of each consistent SnapshotBucket to the storageComponents it is consistent for
     */
    public Map<TakenSnapshotBucket, Set<StorageComponent>> findSnapshotBucketsConsistentFor(Collection<? extends StorageComponent> storageComponents) {
        // A component can be listed under several buckets. Buckets consistent for none of the
        // components are left out, so an empty input gives an empty map.
        Map<TakenSnapshotBucket, Set<StorageComponent>> snapshotBucketsConsistentForStorageComponents = new HashMap<TakenSnapshotBucket, Set<StorageComponent>>();

        for (TakenSnapshotBucket snapshotBucket : snapshotBuckets) {
            Set<StorageComponent> storageComponentsInSnapshotBucket = new HashSet<StorageComponent>();
            for (StorageComponent storageComponent : storageComponents) {
                if (snapshotBucket.isConsistentFor(storageComponent)) {
                    storageComponentsInSnapshotBucket.add(storageComponent);
                }
            }
            if (!storageComponentsInSnapshotBucket.isEmpty()) {
                snapshotBucketsConsistentForStorageComponents.put(snapshotBucket, storageComponentsInSnapshotBucket);
            }
        }

        return snapshotBucketsConsistentForStorageComponents;
    }

    /**
     * Finds a SnapshotBucket within this SnapPoint that includes the given StorageComponent.
     *
     * @param storageComponent given StorageComponent
     * @return a SnapshotBucket in this SnapPoint that includes the given StorageComponent, or null if none found
     */
    public TakenSnapshotBucket findSnapshotBucketConsistentFor(StorageComponent storageComponent) {
        // This can still throw IllegalArgumentException when two buckets are both consistent for
        // this one component.
        return findSnapshotBucketConsistentFor(Collections.singleton(storageComponent));
    }

    @Override
    public String toString() {
        return snapshotBuckets.toString();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(snapshotBuckets).append(rootStorageComponents).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and yields false.
        if (!(obj instanceof SnapPoint)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        SnapPoint other = (SnapPoint) obj;
        return new EqualsBuilder().append(snapshotBuckets, other.snapshotBuckets).append(rootStorageComponents, other.rootStorageComponents).
                isEquals();
    }
}
