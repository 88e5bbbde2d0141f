/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the storage work of its daemon's dataset
 * service — dataset members, backup versions and their copies (secondary copies as snapshot copies on a secondary
 * storage system of the stand-in's state), and connects and restores from a copy.
 */
package standin.snapdrive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import com.soltevo.snapdrive.dataset.v_1.ConformanceStatus;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapdrive.dataset.v_1.TransferStatus;
import com.soltevo.snapdrive.dataset.v_1.WhatToDelete;

import standin.snapdrive.Datasets.Backup;
import standin.snapdrive.Datasets.Copy;
import standin.snapdrive.Datasets.Dataset;
import standin.snapdrive.Datasets.Member;
import standin.snapdrive.Datasets.Policy;
import standin.snapdrive.Datasets.SnapshotRef;
import standin.snapdrive.State.CloneKind;
import standin.snapdrive.State.FileSystem;
import standin.snapdrive.State.Lun;
import standin.snapdrive.State.Snapshot;
import standin.snapdrive.State.Unit;
import standin.snapdrive.State.Volume;

/**
 * Dataset work on the loaded storage state and datasets; use {@link #run(Function)}, which holds {@link StateLock}
 * and saves both afterwards (also after a failure). Failures are {@link DatasetError}s (with the SDAPI error code to
 * report), {@link SnapDriveError}s from {@link Operations}, or {@link IllegalArgumentException}s for bad names.
 * <p>
 * A backup version has a local copy (its snapshots on the primary storage) unless started without one, and, once
 * ended under a protection policy with a secondary node, a remote copy: each of its snapshots copied (records and
 * content) to a snapshot of the same volume name on the policy's secondary storage system.
 */
final class DatasetOperations {

    /** A dataset, backup version, copy, snapshot or resource that does not exist (ESDAPIErrors.SDAPI_NO_HOST_ENTITY). */
    static final int NO_HOST_ENTITY = 100;
    /** A missing or malformed argument ({@link DaemonMessages#BAD_REQUEST}). */
    static final int INVALID = DaemonMessages.BAD_REQUEST;
    /** Something that exists already, or a destination in use (the daemon's code of the command's 0001-020). */
    static final int EXISTS = 1020;
    /** A snapshot that clones depend on (the daemon's code of the command's 0001-030). */
    static final int BUSY = 1030;
    /** Any other failure (the daemon's code of the command's 0001-050). */
    static final int FAILED = 1050;
    /** A resource type that the stand-in does not connect or restore ({@link DaemonMessages#NOT_SUPPORTED}). */
    static final int NOT_SUPPORTED = DaemonMessages.NOT_SUPPORTED;

    /** A failed dataset operation, with its SDAPI error code. */
    static final class DatasetError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int code;

        DatasetError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Where a connect or restore takes its content from: a copy of a backup version, and its candidate snapshots. */
    final class Source {
        final Dataset dataset;
        final Backup backup;
        final Copy copy;
        final List<SnapshotRef> refs;

        Source(Dataset dataset, Backup backup, Copy copy, List<SnapshotRef> refs) {
            this.dataset = dataset;
            this.backup = backup;
            this.copy = copy;
            this.refs = refs;
        }

        /**
         * @return the newest candidate whose snapshot in the copy holds what is looked for
         * @param system the primary storage system, or null for any
         * @param volume the primary volume, or null for any
         */
        Found find(String system, String volume, Predicate<Snapshot> holds, String what) {
            for (int i = refs.size() - 1; i >= 0; i--) {
                SnapshotRef ref = refs.get(i);
                if ((system == null || system.equals(ref.system)) && (volume == null || volume.equals(ref.volume))) {
                    Snapshot snapshot = snapshotIn(copy, ref);
                    if (snapshot != null && holds.test(snapshot)) {
                        return new Found(ref, snapshot);
                    }
                }
            }
            throw new DatasetError(NO_HOST_ENTITY, what + " is not in " + describe());
        }

        String describe() {
            return "backup version " + backup.version + " of dataset " + dataset.name + " (copy " + copy.id + " on node "
                    + copy.node + ")";
        }
    }

    /** A primary snapshot of a backup version and its snapshot in the chosen copy. */
    static final class Found {
        final SnapshotRef ref;
        final Snapshot snapshot;

        Found(SnapshotRef ref, Snapshot snapshot) {
            this.ref = ref;
            this.snapshot = snapshot;
        }
    }

    /** A mapping of a connect or restore to a new path: resource type, original name, new name. */
    static final class Mapping {
        final String type;
        final String original;
        final String target;

        Mapping(String type, String original, String target) {
            this.type = type;
            this.original = original;
            this.target = target;
        }
    }

    /** One restore to a new path: its source, the volume on the primary, and its mappings. */
    static final class NewPath {
        final Source source;
        final String volume;
        final List<Mapping> mappings;

        NewPath(Source source, String volume, List<Mapping> mappings) {
            this.source = source;
            this.volume = volume;
            this.mappings = mappings;
        }
    }

    private final Operations ops;
    private final State state;
    private final Datasets data;

    DatasetOperations(Operations ops, Datasets data) {
        this.ops = ops;
        this.state = ops.getState();
        this.data = data;
    }

    /**
     * Runs work under {@link StateLock} on the loaded storage state and datasets, and saves both afterwards (also
     * when the work fails).
     */
    static <T> T run(Function<DatasetOperations, T> work) {
        return Operations.withState(ops -> {
            Datasets data = Datasets.load();
            try {
                return work.apply(new DatasetOperations(ops, data));
            } finally {
                data.save();
            }
        });
    }

    Datasets getData() {
        return data;
    }

    List<String> getMessages() {
        return ops.getMessages();
    }

    // ------------------------------------------------------------------ datasets

    Dataset requireDataset(String name) {
        Dataset dataset = name == null ? null : data.datasets.get(name);
        if (dataset == null) {
            throw new DatasetError(NO_HOST_ENTITY, "dataset " + name + " does not exist");
        }
        return dataset;
    }

    Dataset createDataset(String name, String description, String applicationName, String applicationServerName,
            String applicationVersion) {
        if (name == null || name.trim().isEmpty()) {
            throw new DatasetError(INVALID, "a dataset needs a name");
        }
        if (data.datasets.containsKey(name)) {
            throw new DatasetError(EXISTS, "dataset " + name + " already exists");
        }
        Dataset dataset = new Dataset(name);
        dataset.description = description;
        dataset.applicationName = applicationName;
        dataset.applicationServerName = applicationServerName;
        dataset.applicationVersion = applicationVersion;
        data.datasets.put(name, dataset);
        return dataset;
    }

    /**
     * Deletes a dataset and the remote copies of its backups (the primary snapshots stay: they belong to the host).
     *
     * @throws DatasetError BUSY when clones depend on a remote copy (nothing is deleted then)
     */
    void deleteDataset(String name) {
        Dataset dataset = requireDataset(name);
        Map<Backup, List<Copy>> remote = new LinkedHashMap<Backup, List<Copy>>();
        for (Backup backup : dataset.backups.values()) {
            List<Copy> copies = new ArrayList<Copy>();
            for (Copy copy : backup.copies) {
                if (!copy.local) {
                    copies.add(copy);
                }
            }
            remote.put(backup, copies);
        }
        deleteCopies(remote);
        data.datasets.remove(name);
    }

    // ------------------------------------------------------------------ members

    /**
     * @return whether storage that SnapDrive manages on this host stands behind the resource
     */
    boolean resolves(String type, String name) {
        if (type == null || name == null) {
            return false;
        }
        switch (type) {
            case "SD_FILE": {
                String path = State.normalizeMountpoint(name);
                return Files.exists(new File(path).toPath(), LinkOption.NOFOLLOW_LINKS)
                        && ops.findFileSystemHolding(path) != null;
            }
            case "SD_FILE_SYSTEM":
                return state.getFileSystem(name) != null;
            case "SD_HOST_VOLUME":
                return state.getFileSystemByHostVolume(name) != null;
            case "SD_DISK_GROUP":
                return !state.getFileSystemsInVolumeGroup(name).isEmpty();
            case "SD_STORAGE_LUN_PATH":
                return state.getLun(name) != null;
            case "SD_BASE_DEVICE":
                return state.getLunByDevice(name) != null;
            default:
                return false;
        }
    }

    private static int indexOf(List<Member> members, Member member) {
        for (int i = 0; i < members.size(); i++) {
            Member m = members.get(i);
            if (m.type.equals(member.type) && m.name.equals(member.name)) {
                return i;
            }
        }
        return -1;
    }

    private static void requireResource(Member member) {
        if (member.type == null || member.name == null || member.name.isEmpty()) {
            throw new DatasetError(INVALID, "a dataset member needs a resource type and name");
        }
    }

    /**
     * Adds members (those that are members already are left as they are).
     *
     * @return the number of members added
     * @throws DatasetError NO_HOST_ENTITY for a resource on no storage that SnapDrive manages (nothing is added then)
     */
    int addMembers(Dataset dataset, List<Member> members) {
        for (Member member : members) {
            requireResource(member);
            if (!resolves(member.type, member.name)) {
                throw new DatasetError(NO_HOST_ENTITY, member.name + " (" + member.type
                        + ") is not on storage that SnapDrive manages on this host");
            }
        }
        int added = 0;
        for (Member member : members) {
            if (indexOf(dataset.members, member) < 0) {
                dataset.members.add(member);
                added++;
            }
        }
        return added;
    }

    /**
     * Removes members.
     *
     * @throws DatasetError NO_HOST_ENTITY for a resource that is not a member (nothing is removed then)
     */
    void removeMembers(Dataset dataset, List<Member> members) {
        for (Member member : members) {
            requireResource(member);
            if (indexOf(dataset.members, member) < 0) {
                throw new DatasetError(NO_HOST_ENTITY, member.name + " (" + member.type + ") is not a member of dataset "
                        + dataset.name);
            }
        }
        for (Member member : members) {
            int index = indexOf(dataset.members, member);
            if (index >= 0) {
                dataset.members.remove(index);
            }
        }
    }

    /**
     * @return CONFORMANT when the dataset's policy is in the configuration (or it has none) and storage that
     *         SnapDrive manages stands behind every member; NONCONFORMANT otherwise
     */
    ConformanceStatus conformance(Dataset dataset) {
        if (dataset.policy != null && Datasets.policy(dataset.policy) == null) {
            return ConformanceStatus.NONCONFORMANT;
        }
        for (Member member : dataset.members) {
            if (!resolves(member.type, member.name)) {
                return ConformanceStatus.NONCONFORMANT;
            }
        }
        return ConformanceStatus.CONFORMANT;
    }

    void setPolicy(Dataset dataset, String policyName) {
        if (policyName == null || policyName.trim().isEmpty()) {
            throw new DatasetError(INVALID, "no protection policy given");
        }
        if (Datasets.policy(policyName) == null) {
            throw new DatasetError(NO_HOST_ENTITY, "protection policy " + policyName + " does not exist");
        }
        dataset.policy = policyName;
    }

    // ------------------------------------------------------------------ backups

    Backup requireBackup(Dataset dataset, Integer version) {
        if (version == null) {
            throw new DatasetError(INVALID, "no backup version given");
        }
        Backup backup = dataset.backups.get(version);
        if (backup == null) {
            throw new DatasetError(NO_HOST_ENTITY, "backup version " + version + " of dataset " + dataset.name
                    + " does not exist");
        }
        return backup;
    }

    Backup startBackup(Dataset dataset, String description, RetentionType retention, Boolean localBackup) {
        if (retention == null) {
            throw new DatasetError(INVALID, "a backup needs a retention type");
        }
        Backup backup = new Backup(data.nextVersion++);
        backup.created = System.currentTimeMillis();
        backup.description = description;
        backup.retention = retention;
        backup.localBackup = localBackup == null || localBackup;
        if (backup.localBackup) {
            backup.copies.add(new Copy(data.nextCopyId++, true, Datasets.PRIMARY_NODE, null));
        }
        dataset.backups.put(backup.version, backup);
        return backup;
    }

    /**
     * Adds snapshots to a backup version. Only an end copies snapshots to the remote copy: those added to a version
     * that has ended wait for its next end (its transfer is NOT_STARTED until then).
     *
     * @return the number of snapshots added
     * @throws DatasetError NO_HOST_ENTITY for a snapshot that does not exist (nothing is added then)
     */
    int addSnapshots(Backup backup, List<SnapshotRef> snapshots, String description) {
        for (SnapshotRef ref : snapshots) {
            if (ref.name == null || ref.system == null || ref.volume == null) {
                throw new DatasetError(INVALID, "snapshot " + ref.name + " needs its storage system and volume");
            }
            if (state.getSnapshot(ref.system, ref.volume, ref.name) == null) {
                throw new DatasetError(NO_HOST_ENTITY, "snapshot " + ref.key() + " does not exist");
            }
        }
        int added = 0;
        for (SnapshotRef ref : snapshots) {
            if (indexOf(backup.snapshots, ref.key()) < 0) {
                backup.snapshots.add(ref);
                added++;
            }
        }
        if (description != null && backup.description == null) {
            backup.description = description;
        }
        if (added > 0 && backup.ended) {
            backup.transfer = TransferStatus.NOT_STARTED;
        }
        return added;
    }

    private static int indexOf(List<SnapshotRef> refs, String key) {
        for (int i = 0; i < refs.size(); i++) {
            if (refs.get(i).key().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ends a backup version (again, after snapshots were added to it): when its dataset's protection policy has a
     * secondary node, the version gets a remote copy (if it has none) and every snapshot not copied yet is copied.
     */
    void endBackup(Dataset dataset, Backup backup) {
        backup.ended = true;
        transfer(dataset, backup);
    }

    private void transfer(Dataset dataset, Backup backup) {
        Copy remote = backup.remoteCopy();
        if (remote == null) {
            Policy policy = dataset.policy == null ? null : Datasets.policy(dataset.policy);
            if (policy == null || policy.secondaryNode == null) {
                return;
            }
            remote = new Copy(data.nextCopyId++, false, policy.secondaryNode, policy.secondarySystem);
            backup.copies.add(remote);
        }
        backup.transfer = TransferStatus.IN_PROGRESS;
        try {
            for (SnapshotRef ref : backup.snapshots) {
                if (remote.transferred.containsKey(ref.key())) {
                    continue;
                }
                Snapshot primary = state.getSnapshot(ref.system, ref.volume, ref.name);
                if (primary == null) {
                    throw new DatasetError(NO_HOST_ENTITY, "snapshot " + ref.key()
                            + " does not exist any more: it cannot be copied to node " + remote.node);
                }
                String system = remote.systemFor(ref.system);
                State.requireName("secondary storage system", system);
                if (system.equals(ref.system)) {
                    throw new DatasetError(INVALID, "the secondary storage system of node " + remote.node
                            + " is the primary " + system);
                }
                Snapshot copied = copyToSecondary(primary, system);
                remote.transferred.put(ref.key(), new SnapshotRef(copied.getSystem(), copied.getVolume(), copied.getName()));
                ops.getMessages().add("transfer: snapshot " + ref.key() + " copied to " + copied.getAbsolutePath());
            }
            backup.transfer = TransferStatus.COMPLETED;
        } catch (RuntimeException e) {
            backup.transfer = TransferStatus.FAILED;
            throw e;
        }
    }

    /**
     * Copies a snapshot (record and content) to a snapshot of the same volume name on another storage system: named
     * as the original, or {@code <name>.<n>} when that name is taken there.
     */
    private Snapshot copyToSecondary(Snapshot primary, String system) {
        String name = primary.getName();
        for (int n = 1; state.getSnapshot(system, primary.getVolume(), name) != null; n++) {
            name = primary.getName() + "." + n;
        }
        Snapshot copy = state.addSnapshot(system, primary.getVolume(), name);
        copy.created = primary.getCreated();
        copy.host = primary.getHost();
        copy.snapped.addAll(primary.getSnapped());
        copy.luns.putAll(primary.getLuns());
        for (Unit unit : primary.getUnits()) {
            Unit u = new Unit(unit.getLun(), unit.getLv());
            u.mountpoint = unit.getMountpoint();
            u.fstype = unit.getFstype();
            u.vg = unit.getVg();
            copy.units.add(u);
        }
        File dir = State.snapshotDir(copy);
        try {
            HostFs.delete(dir);
            HostFs.copyContent(State.snapshotDir(primary), dir);
        } catch (RuntimeException e) {
            state.removeSnapshot(copy);
            HostFs.delete(dir);
            dropIfUnused(system, primary.getVolume());
            throw e;
        }
        return copy;
    }

    /**
     * Deletes copies of a backup version: by id, or all those of a scope (all, local, remote; null is all). The
     * version is forgotten when it has no copy left, or when all its copies were asked for. Deleting the local copy
     * deletes the primary snapshots (those that no other local copy holds); deleting a remote copy deletes its
     * snapshots on the secondary storage system.
     *
     * @return whether any copy was deleted
     * @throws DatasetError NO_HOST_ENTITY for an unknown copy id, BUSY when clones depend on a snapshot to delete
     *         (nothing is deleted then)
     */
    boolean deleteBackup(Dataset dataset, Backup backup, Integer copyId, WhatToDelete what) {
        List<Copy> copies = new ArrayList<Copy>();
        if (copyId != null) {
            Copy copy = backup.copy(copyId);
            if (copy == null) {
                throw new DatasetError(NO_HOST_ENTITY, "backup version " + backup.version + " of dataset " + dataset.name
                        + " has no copy " + copyId);
            }
            copies.add(copy);
        } else {
            for (Copy copy : backup.copies) {
                if (what == null || what == WhatToDelete.DELETE_ALL
                        || (what == WhatToDelete.DELETE_ALL_LOCAL) == copy.local) {
                    copies.add(copy);
                }
            }
        }
        deleteCopies(Collections.singletonMap(backup, copies));
        if (backup.copies.isEmpty() || (copyId == null && (what == null || what == WhatToDelete.DELETE_ALL))) {
            dataset.backups.remove(backup.version);
        }
        return !copies.isEmpty();
    }

    private void deleteCopies(Map<Backup, List<Copy>> copies) {
        Set<Copy> deleted = Collections.newSetFromMap(new IdentityHashMap<Copy, Boolean>());
        for (List<Copy> list : copies.values()) {
            deleted.addAll(list);
        }
        List<Snapshot> doomed = new ArrayList<Snapshot>();
        for (Map.Entry<Backup, List<Copy>> entry : copies.entrySet()) {
            for (Copy copy : entry.getValue()) {
                for (SnapshotRef ref : entry.getKey().snapshots) {
                    SnapshotRef where = copy.local ? ref : copy.transferred.get(ref.key());
                    Snapshot snapshot = where == null ? null : state.getSnapshot(where.system, where.volume, where.name);
                    if (snapshot != null && !doomed.contains(snapshot) && !heldElsewhere(where.key(), deleted)) {
                        doomed.add(snapshot);
                    }
                }
            }
        }
        for (Snapshot snapshot : doomed) {
            String reason = busyReason(snapshot);
            if (reason != null) {
                throw new DatasetError(BUSY, "snapshot " + snapshot.getAbsolutePath() + " is busy: " + reason);
            }
        }
        Set<String> volumes = new LinkedHashSet<String>();
        for (Map.Entry<Backup, List<Copy>> entry : copies.entrySet()) {
            for (Copy copy : entry.getValue()) {
                for (SnapshotRef ref : entry.getKey().snapshots) {
                    SnapshotRef where = copy.local ? ref : copy.transferred.get(ref.key());
                    Snapshot snapshot = where == null ? null : state.getSnapshot(where.system, where.volume, where.name);
                    if (snapshot != null && doomed.contains(snapshot)) {
                        ops.deleteSnapshot(where.system, where.volume, where.name);
                    }
                    if (where != null && !copy.local) {
                        volumes.add(where.system + " " + where.volume);
                    }
                }
                entry.getKey().copies.remove(copy);
            }
        }
        for (String volume : volumes) {
            String[] parts = volume.split(" ");
            dropIfUnused(parts[0], parts[1]);
        }
    }

    /**
     * @return whether a copy other than those given holds the snapshot
     */
    private boolean heldElsewhere(String key, Set<Copy> excluded) {
        for (Dataset dataset : data.datasets.values()) {
            for (Backup backup : dataset.backups.values()) {
                for (Copy copy : backup.copies) {
                    if (excluded.contains(copy)) {
                        continue;
                    }
                    if (copy.local ? indexOf(backup.snapshots, key) >= 0 : holdsCopy(copy, key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean holdsCopy(Copy copy, String key) {
        for (SnapshotRef ref : copy.transferred.values()) {
            if (ref.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return why clones depend on the snapshot, or null when none does
     */
    private String busyReason(Snapshot snapshot) {
        for (Lun lun : state.getLuns()) {
            if (lun.getCloneKind() == CloneKind.LUN_CLONE && snapshot.getAbsolutePath().equals(lun.getBackingSnapshot())) {
                return "LUN clone " + lun.getAbsolutePath() + " is backed by it";
            }
        }
        for (Volume volume : state.getVolumes()) {
            if (volume.getCloneKind() == CloneKind.FLEX_CLONE && volume.getSystem().equals(snapshot.getSystem())
                    && snapshot.getVolume().equals(volume.getParentVolume())
                    && snapshot.getName().equals(volume.getParentSnapshot())) {
                return "volume clone " + volume.getAbsolutePath() + " is backed by it";
            }
        }
        return null;
    }

    /**
     * Drops a secondary volume that holds nothing any more (and its storage system when it has no volume left).
     */
    private void dropIfUnused(String system, String volume) {
        Volume v = state.getVolume(system, volume);
        if (v == null || v.getCloneKind() != CloneKind.NONE || !state.getLuns(system, volume).isEmpty()
                || !state.getSnapshots(system, volume).isEmpty()) {
            return;
        }
        for (Volume other : state.getVolumes()) {
            if (other.getSystem().equals(system) && volume.equals(other.getParentVolume())) {
                return;
            }
        }
        state.removeVolume(v);
        HostFs.delete(State.volumeDataDir(system, volume));
        HostFs.delete(new File(StandinFiles.stateDir(), "snapshots/" + system + "/" + volume));
        for (Volume other : state.getVolumes()) {
            if (other.getSystem().equals(system)) {
                return;
            }
        }
        state.removeStorageSystem(system);
        HostFs.delete(new File(StandinFiles.stateDir(), "snapshots/" + system));
        HostFs.delete(new File(StandinFiles.stateDir(), "lundata/" + system));
    }

    /**
     * @return the copies of a backup version that exist: its local copy while any of its snapshots is on the
     *         primary (or before any is added), and its remote copies; the given copy only when an id is given
     */
    List<Copy> copies(Dataset dataset, Backup backup, Integer copyId) {
        List<Copy> result = new ArrayList<Copy>();
        if (copyId != null) {
            Copy copy = backup.copy(copyId);
            if (copy == null) {
                throw new DatasetError(NO_HOST_ENTITY, "backup version " + backup.version + " of dataset " + dataset.name
                        + " has no copy " + copyId);
            }
            result.add(copy);
            return result;
        }
        for (Copy copy : backup.copies) {
            if (copy.local && !backup.snapshots.isEmpty()) {
                boolean any = false;
                for (SnapshotRef ref : backup.snapshots) {
                    any |= state.getSnapshot(ref.system, ref.volume, ref.name) != null;
                }
                if (!any) {
                    continue;
                }
            }
            result.add(copy);
        }
        return result;
    }

    // ------------------------------------------------------------------ connects and restores

    /**
     * @param copyId the copy to use; null or 0 chooses the remote copy, else the local one
     * @param snapshotNames names of the primary snapshots to take content from; empty for all of the version
     */
    Source source(Dataset dataset, Backup backup, Integer copyId, Collection<String> snapshotNames) {
        Copy copy;
        if (copyId != null && copyId != 0) {
            copy = backup.copy(copyId);
            if (copy == null) {
                throw new DatasetError(NO_HOST_ENTITY, "backup version " + backup.version + " of dataset " + dataset.name
                        + " has no copy " + copyId);
            }
        } else {
            copy = backup.remoteCopy() != null ? backup.remoteCopy() : backup.localCopy();
            if (copy == null) {
                throw new DatasetError(NO_HOST_ENTITY, "backup version " + backup.version + " of dataset " + dataset.name
                        + " has no copy");
            }
        }
        List<SnapshotRef> refs = new ArrayList<SnapshotRef>();
        for (SnapshotRef ref : backup.snapshots) {
            if (snapshotNames.isEmpty() || snapshotNames.contains(ref.name)) {
                refs.add(ref);
            }
        }
        if (refs.isEmpty()) {
            throw new DatasetError(NO_HOST_ENTITY, "no snapshot " + (snapshotNames.isEmpty() ? "" : snapshotNames + " ")
                    + "is in backup version " + backup.version + " of dataset " + dataset.name);
        }
        return new Source(dataset, backup, copy, refs);
    }

    private Snapshot snapshotIn(Copy copy, SnapshotRef ref) {
        SnapshotRef where = copy.local ? ref : copy.transferred.get(ref.key());
        return where == null ? null : state.getSnapshot(where.system, where.volume, where.name);
    }

    private static Unit unitAt(Snapshot snapshot, String mountpoint) {
        for (Unit unit : snapshot.getUnits()) {
            if (mountpoint.equals(unit.getMountpoint())) {
                return unit;
            }
        }
        return null;
    }

    private static Unit unitOf(Snapshot snapshot, String lun, String lv) {
        for (Unit unit : snapshot.getUnits()) {
            if (unit.getLun().equals(lun) && Objects.equals(unit.getLv(), lv)) {
                return unit;
            }
        }
        return null;
    }

    private static File unitDir(Snapshot snapshot, Unit unit) {
        return new File(State.snapshotDir(snapshot), unit.getKey());
    }

    private String requireFreeDestination(String target, Set<String> taken) {
        if (target == null || !target.startsWith("/")) {
            throw new DatasetError(INVALID, "bad destination " + target + " (expected an absolute path)");
        }
        String destination = State.normalizeMountpoint(target);
        File dir = new File(destination);
        String[] entries = dir.list();
        if (!taken.add(destination) || state.getFileSystem(destination) != null || HostFs.isMountPoint(dir)
                || (dir.exists() && (entries == null || entries.length > 0))) {
            throw new DatasetError(EXISTS, "destination " + destination + " is in use");
        }
        return destination;
    }

    /**
     * Connects file systems and LUNs of a copy of a backup version, as `snap connect` does from a snapshot: each
     * gets a clone in the copy's storage (a LUN clone, or a LUN in volume clone {@code <prefix>_<volume>}), file
     * systems mounted as new tmpfs at their destinations.
     *
     * @param mappings SD_FILE_SYSTEM (source mount point to destination) or SD_STORAGE_LUN_PATH (LUN path to the new
     *        LUN's path in its volume)
     * @return the new resource names, in the order of the mappings (mount points, LUN paths)
     */
    List<String> connect(Source source, List<Mapping> mappings, String prefix) {
        Map<Snapshot, List<String[]>> fileSystems = new LinkedHashMap<Snapshot, List<String[]>>();
        Map<Snapshot, List<String[]>> luns = new LinkedHashMap<Snapshot, List<String[]>>();
        Map<Snapshot, List<Integer>> lunIndexes = new LinkedHashMap<Snapshot, List<Integer>>();
        Set<String> destinations = new LinkedHashSet<String>();
        Set<String> newLuns = new LinkedHashSet<String>();
        String[] results = new String[mappings.size()];
        for (int i = 0; i < mappings.size(); i++) {
            Mapping mapping = mappings.get(i);
            if (mapping.original == null) {
                throw new DatasetError(INVALID, "a mapping needs its original resource");
            }
            if ("SD_FILE_SYSTEM".equals(mapping.type)) {
                String mountpoint = State.normalizeMountpoint(mapping.original);
                Found found = source.find(null, null, s -> unitAt(s, mountpoint) != null, "file system " + mountpoint);
                String destination = requireFreeDestination(mapping.target, destinations);
                fileSystems.computeIfAbsent(found.snapshot, k -> new ArrayList<String[]>())
                        .add(new String[] { mountpoint, destination });
                results[i] = destination;
            } else if ("SD_STORAGE_LUN_PATH".equals(mapping.type)) {
                String[] path = State.parseLunPath(mapping.original);
                if (path == null) {
                    throw new DatasetError(INVALID, "bad LUN path " + mapping.original);
                }
                Found found = source.find(path[0], path[1], s -> s.getLuns().containsKey(path[2]), "LUN " + mapping.original);
                String target = mapping.target == null ? null : State.stripSlash(mapping.target);
                if (target == null || !State.LUN_PATH.matcher(target).matches()) {
                    throw new DatasetError(INVALID, "bad new LUN path " + mapping.target + " for " + mapping.original);
                }
                String volume = prefix == null ? found.snapshot.getVolume() : prefix + "_" + found.snapshot.getVolume();
                String key = State.lunKey(found.snapshot.getSystem(), volume, target);
                if (state.getLun(key) != null || !newLuns.add(key)) {
                    throw new DatasetError(EXISTS, "LUN " + key + " already exists");
                }
                luns.computeIfAbsent(found.snapshot, k -> new ArrayList<String[]>()).add(new String[] { path[2], target });
                lunIndexes.computeIfAbsent(found.snapshot, k -> new ArrayList<Integer>()).add(i);
            } else {
                throw new DatasetError(NOT_SUPPORTED, "cannot connect " + mapping.original + ": the stand-in connects "
                        + "SD_FILE_SYSTEM and SD_STORAGE_LUN_PATH resources, not " + mapping.type);
            }
        }
        for (Map.Entry<Snapshot, List<String[]>> entry : fileSystems.entrySet()) {
            ops.connectFileSystems(entry.getValue(), entry.getKey().getAbsolutePath(), Collections.<String, String>emptyMap(),
                    prefix, true);
        }
        for (Map.Entry<Snapshot, List<String[]>> entry : luns.entrySet()) {
            List<Lun> connected = ops.connectLuns(entry.getValue(), entry.getKey().getAbsolutePath(), prefix);
            List<Integer> indexes = lunIndexes.get(entry.getKey());
            for (int j = 0; j < connected.size(); j++) {
                results[indexes.get(j)] = connected.get(j).getAbsolutePath();
            }
        }
        List<String> result = new ArrayList<String>();
        Collections.addAll(result, results);
        return result;
    }

    /** A copy of content from a backup into the host's storage. */
    private static final class Step {
        final File source;
        final File target;
        /** Replace the whole content of the target directory (else: replace the target entry). */
        final boolean whole;

        Step(File source, File target, boolean whole) {
            this.source = source;
            this.target = target;
            this.whole = whole;
        }
    }

    /**
     * Puts content of a copy of a backup version back: into files (SD_FILE), file systems (SD_FILE_SYSTEM,
     * SD_HOST_VOLUME, SD_DISK_GROUP: every file system of the group) and LUNs (SD_STORAGE_LUN_PATH, SD_BASE_DEVICE:
     * every data unit of the LUN). Everything is checked before anything is restored.
     *
     * @param accessPoints resource type and name
     */
    void restore(Source source, List<String[]> accessPoints) {
        List<Step> steps = new ArrayList<Step>();
        for (String[] accessPoint : accessPoints) {
            String type = accessPoint[0];
            String name = accessPoint[1];
            if (type == null || name == null) {
                throw new DatasetError(INVALID, "an access point needs a resource type and name");
            }
            switch (type) {
                case "SD_FILE":
                    planFile(source, name, steps);
                    break;
                case "SD_FILE_SYSTEM":
                    planFileSystem(source, state.getFileSystem(name), name, steps);
                    break;
                case "SD_HOST_VOLUME":
                    planFileSystem(source, state.getFileSystemByHostVolume(name), name, steps);
                    break;
                case "SD_DISK_GROUP": {
                    List<FileSystem> fileSystems = state.getFileSystemsInVolumeGroup(name);
                    if (fileSystems.isEmpty()) {
                        throw new DatasetError(NO_HOST_ENTITY, "volume group " + name + " is not managed by SnapDrive");
                    }
                    for (FileSystem fs : fileSystems) {
                        planFileSystem(source, fs, fs.getMountpoint(), steps);
                    }
                    break;
                }
                case "SD_STORAGE_LUN_PATH":
                    planLun(source, state.getLun(name), name, steps);
                    break;
                case "SD_BASE_DEVICE":
                    planLun(source, state.getLunByDevice(name), name, steps);
                    break;
                default:
                    throw new DatasetError(NOT_SUPPORTED, "cannot restore " + name + " of type " + type);
            }
        }
        for (Step step : steps) {
            if (step.whole) {
                HostFs.clearContent(step.target);
                if (step.source != null) {
                    HostFs.copyContent(step.source, step.target);
                }
            } else {
                HostFs.delete(step.target);
                File parent = step.target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new DatasetError(FAILED, "cannot create " + parent);
                }
                HostFs.copyEntry(step.source, step.target);
            }
            ops.getMessages().add("restore: " + step.target + " restored from " + source.describe());
        }
    }

    private void planFile(Source source, String name, List<Step> steps) {
        String path = State.normalizeMountpoint(name);
        FileSystem fs = ops.findFileSystemHolding(path);
        if (fs == null || !path.startsWith("/")) {
            throw new DatasetError(NO_HOST_ENTITY, "file " + name + " is not on a file system managed by SnapDrive");
        }
        Found found = source.find(fs.getSystem(), fs.getVolume(), s -> unitOf(s, fs.getLun(), fs.getLv()) != null,
                "file system " + fs.getMountpoint());
        File dir = unitDir(found.snapshot, unitOf(found.snapshot, fs.getLun(), fs.getLv()));
        String relative = path.equals(fs.getMountpoint()) ? ""
                : path.substring(fs.getMountpoint().equals("/") ? 1 : fs.getMountpoint().length() + 1);
        File from = relative.isEmpty() ? dir : new File(dir, relative);
        if (!Files.exists(from.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new DatasetError(NO_HOST_ENTITY, "file " + path + " is not in " + source.describe());
        }
        steps.add(new Step(from, new File(path), relative.isEmpty()));
    }

    private void planFileSystem(Source source, FileSystem fs, String name, List<Step> steps) {
        if (fs == null) {
            throw new DatasetError(NO_HOST_ENTITY, name + " is not a file system managed by SnapDrive");
        }
        Found found = source.find(fs.getSystem(), fs.getVolume(), s -> unitOf(s, fs.getLun(), fs.getLv()) != null,
                "file system " + fs.getMountpoint());
        steps.add(new Step(unitDir(found.snapshot, unitOf(found.snapshot, fs.getLun(), fs.getLv())),
                new File(fs.getMountpoint()), true));
    }

    private void planLun(Source source, Lun lun, String name, List<Step> steps) {
        if (lun == null) {
            throw new DatasetError(NO_HOST_ENTITY, "LUN " + name + " does not exist");
        }
        Found found = source.find(lun.getSystem(), lun.getVolume(), s -> s.getLuns().containsKey(lun.getPath()),
                "LUN " + lun.getAbsolutePath());
        for (Unit unit : ops.unitsOf(lun)) {
            if (unitOf(found.snapshot, lun.getPath(), unit.getLv()) == null) {
                steps.add(new Step(null, ops.contentDir(lun, unit.getLv()), true));
            }
        }
        for (Unit unit : found.snapshot.getUnits()) {
            if (unit.getLun().equals(lun.getPath())) {
                steps.add(new Step(unitDir(found.snapshot, unit), ops.contentDir(lun, unit.getLv()), true));
            }
        }
    }

    /**
     * Restores file systems and LUNs of copies of a backup version into new LUNs (not clones) of a volume of their
     * primary storage system (created when missing), mapped to new devices; file systems are mounted as new tmpfs
     * at their destinations.
     *
     * @return per request, the new resource names in the order of its mappings (mount points, LUN paths)
     */
    List<List<String>> restoreNewPath(List<NewPath> requests) {
        // check everything first
        Set<String> destinations = new LinkedHashSet<String>();
        Set<String> newLuns = new LinkedHashSet<String>();
        List<List<Found>> plans = new ArrayList<List<Found>>();
        for (NewPath request : requests) {
            if (request.volume == null || !State.NAME.matcher(request.volume).matches()) {
                throw new DatasetError(INVALID, "bad volume name " + request.volume + " for the restore to a new path");
            }
            List<Found> plan = new ArrayList<Found>();
            for (Mapping mapping : request.mappings) {
                if (mapping.original == null) {
                    throw new DatasetError(INVALID, "a mapping needs its original resource");
                }
                Found found;
                if ("SD_FILE_SYSTEM".equals(mapping.type)) {
                    String mountpoint = State.normalizeMountpoint(mapping.original);
                    found = request.source.find(null, null, s -> unitAt(s, mountpoint) != null, "file system " + mountpoint);
                    requireFreeDestination(mapping.target, destinations);
                } else if ("SD_STORAGE_LUN_PATH".equals(mapping.type)) {
                    String[] path = State.parseLunPath(mapping.original);
                    if (path == null) {
                        throw new DatasetError(INVALID, "bad LUN path " + mapping.original);
                    }
                    found = request.source.find(path[0], path[1], s -> s.getLuns().containsKey(path[2]),
                            "LUN " + mapping.original);
                    String target = mapping.target == null ? null : State.stripSlash(mapping.target);
                    if (target == null || !State.LUN_PATH.matcher(target).matches()) {
                        throw new DatasetError(INVALID, "bad new LUN path " + mapping.target + " for " + mapping.original);
                    }
                    String key = State.lunKey(found.ref.system, request.volume, target);
                    if (state.getLun(key) != null || !newLuns.add(key)) {
                        throw new DatasetError(EXISTS, "LUN " + key + " already exists");
                    }
                } else {
                    throw new DatasetError(NOT_SUPPORTED, "cannot restore " + mapping.original + " to a new path: the stand-in "
                            + "restores SD_FILE_SYSTEM and SD_STORAGE_LUN_PATH resources, not " + mapping.type);
                }
                Volume volume = state.getVolume(found.ref.system, request.volume);
                if (volume != null && volume.getCloneKind() != CloneKind.NONE) {
                    throw new DatasetError(EXISTS, "volume " + volume.getAbsolutePath() + " is a volume clone");
                }
                plan.add(found);
            }
            plans.add(plan);
        }
        // then restore
        List<List<String>> results = new ArrayList<List<String>>();
        Map<String, Lun> made = new LinkedHashMap<String, Lun>();
        Map<String, String> groups = new LinkedHashMap<String, String>();
        for (int r = 0; r < requests.size(); r++) {
            NewPath request = requests.get(r);
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < request.mappings.size(); i++) {
                Mapping mapping = request.mappings.get(i);
                Found found = plans.get(r).get(i);
                String system = found.ref.system;
                if ("SD_FILE_SYSTEM".equals(mapping.type)) {
                    Unit unit = unitAt(found.snapshot, State.normalizeMountpoint(mapping.original));
                    String destination = State.normalizeMountpoint(mapping.target);
                    Lun lun = made.get(found.snapshot.getAbsolutePath() + " " + request.volume + " " + unit.getLun());
                    if (lun == null) {
                        lun = newLun(system, request.volume, freeLunPath(system, request.volume, unit.getLun(), newLuns),
                                found.snapshot.getLuns().getOrDefault(unit.getLun(), 0L));
                        made.put(found.snapshot.getAbsolutePath() + " " + request.volume + " " + unit.getLun(), lun);
                    }
                    String vg = unit.getVg() == null ? null : groups.computeIfAbsent(unit.getVg(), this::freeVolumeGroupName);
                    HostFs.mountTmpfs(lun.getDevice(), new File(destination), lun.getSize());
                    state.addFileSystem(destination, lun, unit.getFstype() == null ? "tmpfs" : unit.getFstype(), vg,
                            unit.getLv(), true);
                    HostFs.copyContent(unitDir(found.snapshot, unit), new File(destination));
                    ops.getMessages().add("restore: file system " + destination + " restored on " + lun.getDevice() + " ("
                            + lun.getAbsolutePath() + ") from " + request.source.describe());
                    result.add(destination);
                } else {
                    String source = State.parseLunPath(mapping.original)[2];
                    String target = State.stripSlash(mapping.target);
                    Lun lun = newLun(system, request.volume, target, found.snapshot.getLuns().getOrDefault(source, 0L));
                    for (Unit unit : found.snapshot.getUnits()) {
                        if (unit.getLun().equals(source)) {
                            HostFs.copyContent(unitDir(found.snapshot, unit),
                                    State.lunDataDir(system, request.volume, target, unit.getLv()));
                        }
                    }
                    ops.getMessages().add("restore: LUN " + lun.getAbsolutePath() + " restored on " + lun.getDevice()
                            + " from " + request.source.describe());
                    result.add(lun.getAbsolutePath());
                }
            }
            results.add(result);
        }
        return results;
    }

    private Lun newLun(String system, String volume, String path, long size) {
        Lun lun = state.addLun(system, volume, path);
        lun.size = size;
        ops.map(lun);
        return lun;
    }

    private String freeLunPath(String system, String volume, String base, Set<String> reserved) {
        for (int n = -1;; n++) {
            String path = n < 0 ? base : base + "_" + n;
            if (state.getLun(system, volume, path) == null && !reserved.contains(State.lunKey(system, volume, path))) {
                return path;
            }
        }
    }

    private String freeVolumeGroupName(String vg) {
        Set<String> taken = new LinkedHashSet<String>();
        for (FileSystem fs : state.getFileSystems()) {
            if (fs.getVg() != null) {
                taken.add(fs.getVg());
            }
        }
        if (!taken.contains(vg)) {
            return vg;
        }
        for (int n = 0;; n++) {
            if (!taken.contains(vg + "_" + n)) {
                return vg + "_" + n;
            }
        }
    }
}
