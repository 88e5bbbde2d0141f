/*
 * Splits the operables found under the root storage components into snapshot buckets and names
 * each one from a pattern. Related sets share one bucket per volume when they stay on one volume,
 * or get a bucket of their own when they span volumes. Unrelated operables join an existing
 * per-volume bucket, get their own bucket if they span volumes, or fall into one shared catch-all.
 */
package com.soltevo.snapfile.snapshot;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.text.MapSubstitutionPatternContext;
import com.soltevo.common.text.SubstitutionPattern;
import com.soltevo.snapfile.common.visitors.SnapDriveOperableCollectorVisitor;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapshotBucket;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PartitionIntoSnappableBucketsTask implements Task {

    /**
     * Substitution variable that receives each bucket's index; a pattern that lacks it gets it
     * appended.
     */
    private static final String SNAPNAME_PATTERN_INDEX_VARIABLE_NAME = "sfid";
    private Set<SnapshotBucket> snapshotBuckets;
    /**
     * A name pattern, not a final name; each bucket's name is rendered from it.
     */
    private String snapname;
    private Set<StorageComponent> rootStorageComponents;

    @Override
    public void execute() throws Exception {
        SnapDriveOperableCollectorVisitor visitor = new SnapDriveOperableCollectorVisitor();
        // The visitor walks every root component and separates unrelated operables from sets of
        // related ones.
        for (StorageComponent file : rootStorageComponents) {
            file.accept(visitor);
        }

        snapshotBuckets = partitionIntoSnappableBuckets(
                snapname,
                visitor.getUnrelatedSnapDriveOperables(),
                visitor.getRelatedSnapDriveOperablesSets());
    }

    public Set<SnapshotBucket> partitionIntoSnappableBuckets(
            String snapnamePattern,
            SnapDriveOperableSet<SnapDriveOperable> unrelatedSnapDriveOperables,
            Set<SnapDriveOperableSet<SnapDriveOperable>> relatedSnapDriveOperablesSets) {

        // Every related set that stays on a volume merges into that volume's single bucket.
        Map<Volume, MutableSnapshotBucket> bucketsConfinedToVolume = new HashMap<Volume, MutableSnapshotBucket>();
        Set<MutableSnapshotBucket> bucketsSpanningVolumes = new HashSet<>();

        MutableSnapshotBucket unrelatedCatchAll = new MutableSnapshotBucket(false);

        for (SnapDriveOperableSet<?> snapDriveOperables : relatedSnapDriveOperablesSets) {
            MutableSnapshotBucket snapshotBucket;
            // A spanning related set always gets its own bucket, even if another set covers the
            // same volumes.
            if (snapDriveOperables.spansVolumes()) {
                snapshotBucket = new MutableSnapshotBucket(true);
                bucketsSpanningVolumes.add(snapshotBucket);
            } else {
                Volume volume = snapDriveOperables.getVolumes().iterator().next();
                snapshotBucket = bucketsConfinedToVolume.get(volume);
                if (snapshotBucket == null) {
                    snapshotBucket = new MutableSnapshotBucket(true);
                    bucketsConfinedToVolume.put(volume, snapshotBucket);
                }
            }
            snapshotBucket.addAll(snapDriveOperables);
        }

        // Unrelated operables never start a per-volume bucket. Example: related {A,B on vol1} and
        // {C on vol1, D on vol2}, plus unrelated E on vol1 and F on vol3, give the buckets
        // {A,B,E}, {C,D} and the catch-all {F}.
        for (SnapDriveOperable snapDriveOperable : unrelatedSnapDriveOperables) {
            SnapDriveOperableSet<SnapDriveOperable> tempSet = new SnapDriveOperableSet<SnapDriveOperable>();
            tempSet.add(snapDriveOperable);

            MutableSnapshotBucket snapshotBucket;
            // A one-element set spans volumes only when that operable itself covers several
            // volumes; it then gets its own bucket marked unrelated.
            if (tempSet.spansVolumes()) {
                snapshotBucket = new MutableSnapshotBucket(false);
                bucketsSpanningVolumes.add(snapshotBucket);
            } else {
                Volume volume = tempSet.getVolumes().iterator().next();
                snapshotBucket = bucketsConfinedToVolume.get(volume);
                if (snapshotBucket == null) {
                    snapshotBucket = unrelatedCatchAll;
                }
            }
            // snapshotBucket could still be the catch-all at this point
            snapshotBucket.add(snapDriveOperable);
        }

        Set<MutableSnapshotBucket> buckets = new HashSet<>();
        buckets.addAll(bucketsSpanningVolumes);
        buckets.addAll(bucketsConfinedToVolume.values());
        // The catch-all is added only if something fell into it, and it may hold operables from
        // several volumes.
        if (!unrelatedCatchAll.isEmpty()) {
            buckets.add(unrelatedCatchAll);
        }

        // Indexes follow HashSet iteration order, so which bucket gets which number can differ
        // between runs.
        int i = 0;
        for (MutableSnapshotBucket snapshotBucket : buckets) {
            SubstitutionPattern pattern = compileSnapNamePattern(snapnamePattern);
            Map<String, String> variables = new HashMap<>();
            variables.put(SNAPNAME_PATTERN_INDEX_VARIABLE_NAME, Integer.toString(i++));
            snapshotBucket.setSnapname(pattern.render(new MapSubstitutionPatternContext(variables)));
        }

        return new HashSet<SnapshotBucket>(buckets);
    }

    // Appends the index variable to the pattern when the pattern does not already use it.
    private SubstitutionPattern compileSnapNamePattern(String snapnamePattern) {
        SubstitutionPattern pattern = SubstitutionPattern.compile(snapnamePattern,
                Collections.singleton(SNAPNAME_PATTERN_INDEX_VARIABLE_NAME), null);
        if (!pattern.getVariableNames().contains(SNAPNAME_PATTERN_INDEX_VARIABLE_NAME)) {
            // Example: the pattern nightly lacks sfid, so it becomes nightly_ followed by sfid in
            // the default tokens, and the buckets render as nightly_0, nightly_1 and so on.
            pattern = SubstitutionPattern.compile(
                    snapnamePattern + "_" + SubstitutionPattern.getDefaultVariableStartToken()
                            + SNAPNAME_PATTERN_INDEX_VARIABLE_NAME + SubstitutionPattern.getDefaultVariableEndToken(),
                    Collections.singleton(SNAPNAME_PATTERN_INDEX_VARIABLE_NAME),
                    Collections.singleton(SNAPNAME_PATTERN_INDEX_VARIABLE_NAME));
        }
        return pattern;
    }

    @TaskInput
    public void setRootStorageComponents(Set<StorageComponent> rootStorageComponents) {
        this.rootStorageComponents = rootStorageComponents;
    }

    @TaskInput
    public void setSnapname(String snapname) {
        this.snapname = snapname;
    }

    @TaskOutput
    public Set<SnapshotBucket> getSnapshotBuckets() {
        return snapshotBuckets;
    }

}
