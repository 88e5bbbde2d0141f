/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the storage operations it performs on
 * this machine — snapshots as copies of the file systems' content, restores, clones mounted as new tmpfs file
 * systems, disconnects and deletes — shared by the stand-in's command and daemon.
 */
package standin.snapdrive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import standin.snapdrive.State.CloneKind;
import standin.snapdrive.State.FileSystem;
import standin.snapdrive.State.Lun;
import standin.snapdrive.State.Snapshot;
import standin.snapdrive.State.Unit;
import standin.snapdrive.State.Volume;

/**
 * Operations on a loaded {@link State}. The caller holds {@link StateLock} and saves the state afterwards (also after
 * a failure: the state then records what was done), or uses {@link #withState(Function)}, which does both.
 * Failures are {@link SnapDriveError}s. Progress messages are collected in {@link #getMessages()}.
 * <p>
 * The content of a LUN is that of the file systems on it: while a file system is in the layout its content is its
 * mount point's; otherwise it is kept under {@code lundata/} of the state directory.
 */
public final class Operations {

    /** What to do with the storage when a file system or LUN leaves the host. */
    public enum Release {
        /** `snap disconnect`: clones are deleted, other LUNs are unmapped (their content kept). */
        SNAP_DISCONNECT,
        /** `snap disconnect -split`: clones are split from their snapshot and kept unmapped, with their content. */
        SNAP_DISCONNECT_SPLIT,
        /** `storage disconnect`: LUNs are unmapped, their content kept. */
        STORAGE_DISCONNECT,
        /** `storage delete`: LUNs and their content are deleted. */
        STORAGE_DELETE
    }

    private final State state;
    private final List<String> messages = new ArrayList<String>();

    public Operations(State state) {
        this.state = state;
    }

    /**
     * Runs work on the state under {@link StateLock}: loads the state, runs the work, saves the state (also when the
     * work fails).
     */
    public static <T> T withState(Function<Operations, T> work) {
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            try {
                return work.apply(new Operations(state));
            } finally {
                state.save();
            }
        }
    }

    public State getState() {
        return state;
    }

    public List<String> getMessages() {
        return messages;
    }

    // ------------------------------------------------------------------ lookups

    /** @return the volume's snapshots, oldest first (empty for an unknown volume) */
    public List<Snapshot> listSnapshots(String system, String volume) {
        return state.getSnapshots(system, volume);
    }

    /** @return the volume's LUNs (empty for an unknown volume) */
    public List<Lun> listLuns(String system, String volume) {
        return state.getLuns(system, volume);
    }

    /** @return the host file systems on the volume's LUNs */
    public List<FileSystem> listFileSystems(String system, String volume) {
        List<FileSystem> result = new ArrayList<FileSystem>();
        for (Lun lun : state.getLuns(system, volume)) {
            result.addAll(state.getFileSystemsOn(lun));
        }
        return result;
    }

    /**
     * Finds a snapshot by name: {@code <system>:/vol/<volume>:<name>}, or a bare name looked up on the given volume.
     *
     * @throws SnapDriveError 0001-616 when there is no such snapshot, 0001-608 when a full name names another volume
     */
    public Snapshot findSnapshot(String snapname, String system, String volume) {
        String[] parts = State.parseSnapshotPath(snapname);
        if (parts == null) {
            if (snapname.contains(":") || system == null) {
                throw SnapDriveError.usage("bad snapshot name " + snapname + " (expected <system>:/vol/<volume>:<name>)");
            }
            parts = new String[] { system, volume, snapname };
        } else if (system != null && !(parts[0].equals(system) && parts[1].equals(volume))) {
            throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT,
                    "snapshot " + snapname + " is not of volume " + State.volumeKey(system, volume));
        }
        Snapshot snapshot = state.getSnapshot(parts[0], parts[1], parts[2]);
        if (snapshot == null) {
            throw SnapDriveError.notFound(SnapDriveError.SNAPSHOT_NOT_FOUND,
                    "snapshot " + State.snapshotKey(parts[0], parts[1], parts[2]) + " not found");
        }
        return snapshot;
    }

    /**
     * @return the file system whose mount point holds the path (the longest such mount point), or null
     */
    public FileSystem findFileSystemHolding(String path) {
        FileSystem best = null;
        for (FileSystem fs : state.getFileSystems()) {
            String mp = fs.getMountpoint();
            boolean holds = path.equals(mp) || path.startsWith(mp.equals("/") ? "/" : mp + "/");
            if (holds && (best == null || mp.length() > best.getMountpoint().length())) {
                best = fs;
            }
        }
        return best;
    }

    private Volume requireVolume(String system, String volume) {
        Volume v = state.getVolume(system, volume);
        if (v == null) {
            throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED, "volume " + State.volumeKey(system, volume) + " not found");
        }
        return v;
    }

    /** @return whether the LUN is a LUN clone or lies in a volume clone */
    public boolean isClone(Lun lun) {
        Volume volume = state.getVolume(lun.getSystem(), lun.getVolume());
        return lun.getCloneKind() == CloneKind.LUN_CLONE
                || (volume != null && volume.getCloneKind() == CloneKind.FLEX_CLONE);
    }

    // ------------------------------------------------------------------ content

    /**
     * @return where a data unit of a LUN lives now: the mount point of its file system, or its directory under lundata
     */
    File contentDir(Lun lun, String lv) {
        for (FileSystem fs : state.getFileSystemsOn(lun)) {
            if (Objects.equals(fs.getLv(), lv)) {
                return new File(fs.getMountpoint());
            }
        }
        return State.lunDataDir(lun.getSystem(), lun.getVolume(), lun.getPath(), lv);
    }

    /**
     * @return the data units of a LUN: its file systems, and the content kept for it under lundata
     */
    List<Unit> unitsOf(Lun lun) {
        Map<String, Unit> units = new LinkedHashMap<String, Unit>();
        for (FileSystem fs : state.getFileSystemsOn(lun)) {
            Unit unit = new Unit(lun.getPath(), fs.getLv());
            unit.mountpoint = fs.getMountpoint();
            unit.fstype = fs.getFstype();
            unit.vg = fs.getVg();
            units.put(unit.getKey(), unit);
        }
        String raw = State.unitKey(lun.getPath(), null);
        String[] kept = State.volumeDataDir(lun.getSystem(), lun.getVolume()).list();
        if (kept != null) {
            for (String name : kept) {
                String lv = name.equals(raw) ? null : name.startsWith(raw + "@") ? name.substring(raw.length() + 1) : "";
                if (!"".equals(lv) && !units.containsKey(name)) {
                    units.put(name, new Unit(lun.getPath(), lv));
                }
            }
        }
        return new ArrayList<Unit>(units.values());
    }

    private void deleteLunData(Lun lun) {
        for (Unit unit : unitsOf(lun)) {
            HostFs.delete(State.lunDataDir(lun.getSystem(), lun.getVolume(), lun.getPath(), unit.getLv()));
        }
    }

    // ------------------------------------------------------------------ snapshots

    /**
     * Creates a snapshot of a volume: copies the content of every data unit of its LUNs.
     *
     * @param snapped the file specs to list with the snapshot (mount points, LUN paths, volume group names)
     * @throws SnapDriveError 0001-020 when the volume has a snapshot of that name
     */
    public Snapshot createSnapshot(String system, String volume, String name, List<String> snapped) {
        requireVolume(system, volume);
        if (state.getSnapshot(system, volume, name) != null) {
            throw SnapDriveError.exists("snapshot " + State.snapshotKey(system, volume, name) + " already exists");
        }
        Snapshot snapshot = state.addSnapshot(system, volume, name);
        snapshot.created = System.currentTimeMillis();
        snapshot.host = HostFs.hostName();
        snapshot.snapped.addAll(snapped);
        File dir = State.snapshotDir(snapshot);
        try {
            HostFs.delete(dir);
            for (Lun lun : state.getLuns(system, volume)) {
                snapshot.luns.put(lun.getPath(), lun.getSize());
                for (Unit unit : unitsOf(lun)) {
                    HostFs.copyContent(contentDir(lun, unit.getLv()), new File(dir, unit.getKey()));
                    snapshot.units.add(unit);
                }
            }
        } catch (RuntimeException e) {
            state.removeSnapshot(snapshot);
            HostFs.delete(dir);
            throw e;
        }
        messages.add("snap create: snapshot " + snapshot.getAbsolutePath() + " created");
        return snapshot;
    }

    /**
     * Deletes a snapshot and its content.
     *
     * @throws SnapDriveError 0001-616 when it does not exist, 0001-030 when clones are backed by it
     */
    public void deleteSnapshot(String system, String volume, String name) {
        Snapshot snapshot = state.getSnapshot(system, volume, name);
        if (snapshot == null) {
            throw SnapDriveError.notFound(SnapDriveError.SNAPSHOT_NOT_FOUND,
                    "snapshot " + State.snapshotKey(system, volume, name) + " not found");
        }
        requireNotBusy(snapshot);
        state.removeSnapshot(snapshot);
        HostFs.delete(State.snapshotDir(snapshot));
        messages.add("snap delete: snapshot " + snapshot.getAbsolutePath() + " deleted");
    }

    private void requireNotBusy(Snapshot snapshot) {
        for (Lun lun : state.getLuns()) {
            if (lun.getCloneKind() == CloneKind.LUN_CLONE && snapshot.getAbsolutePath().equals(lun.getBackingSnapshot())) {
                throw new SnapDriveError(SnapDriveError.BUSY, SnapDriveError.EXIT_EXISTS, "snapshot "
                        + snapshot.getAbsolutePath() + " is busy: LUN clone " + lun.getAbsolutePath() + " is backed by it");
            }
        }
        for (Volume volume : state.getVolumes()) {
            if (volume.getCloneKind() == CloneKind.FLEX_CLONE && volume.getSystem().equals(snapshot.getSystem())
                    && snapshot.getVolume().equals(volume.getParentVolume())
                    && snapshot.getName().equals(volume.getParentSnapshot())) {
                throw new SnapDriveError(SnapDriveError.BUSY, SnapDriveError.EXIT_EXISTS, "snapshot "
                        + snapshot.getAbsolutePath() + " is busy: volume clone " + volume.getAbsolutePath() + " is backed by it");
            }
        }
    }

    // ------------------------------------------------------------------ restores

    private void restoreUnit(Snapshot snapshot, Unit unit) {
        Lun lun = state.getLun(snapshot.getSystem(), snapshot.getVolume(), unit.getLun());
        if (lun == null) {
            lun = state.addLun(snapshot.getSystem(), snapshot.getVolume(), unit.getLun());
            lun.size = snapshot.luns.getOrDefault(unit.getLun(), 0L);
        }
        File target = contentDir(lun, unit.getLv());
        HostFs.clearContent(target);
        HostFs.copyContent(new File(State.snapshotDir(snapshot), unit.getKey()), target);
    }

    private Unit unitIn(Snapshot snapshot, String lun, String lv) {
        for (Unit unit : snapshot.units) {
            if (unit.getLun().equals(lun) && Objects.equals(unit.getLv(), lv)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Checks that a file system can be restored from a snapshot.
     *
     * @throws SnapDriveError 0001-608 when the snapshot does not hold it
     */
    public void checkRestore(FileSystem fs, Snapshot snapshot) {
        if (!snapshot.getSystem().equals(fs.getSystem()) || !snapshot.getVolume().equals(fs.getVolume())
                || unitIn(snapshot, fs.getLun(), fs.getLv()) == null) {
            throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT,
                    "file system " + fs.getMountpoint() + " is not in snapshot " + snapshot.getAbsolutePath());
        }
    }

    /**
     * Replaces the content of a file system with its content in the snapshot.
     */
    public void restoreFileSystem(FileSystem fs, Snapshot snapshot) {
        checkRestore(fs, snapshot);
        restoreUnit(snapshot, unitIn(snapshot, fs.getLun(), fs.getLv()));
        messages.add("snap restore: file system " + fs.getMountpoint() + " restored from " + snapshot.getAbsolutePath());
    }

    /**
     * Checks that a LUN can be restored from a snapshot.
     *
     * @throws SnapDriveError 0001-608 when the snapshot does not hold it
     */
    public void checkRestore(Lun lun, Snapshot snapshot) {
        if (!snapshot.getSystem().equals(lun.getSystem()) || !snapshot.getVolume().equals(lun.getVolume())
                || !snapshot.luns.containsKey(lun.getPath())) {
            throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT,
                    "LUN " + lun.getAbsolutePath() + " is not in snapshot " + snapshot.getAbsolutePath());
        }
    }

    /**
     * Replaces the whole content of a LUN (every file system on it) with its content in the snapshot.
     */
    public void restoreLun(Lun lun, Snapshot snapshot) {
        checkRestore(lun, snapshot);
        for (Unit unit : unitsOf(lun)) {
            if (unitIn(snapshot, lun.getPath(), unit.getLv()) == null) {
                HostFs.clearContent(contentDir(lun, unit.getLv()));
            }
        }
        for (Unit unit : snapshot.units) {
            if (unit.getLun().equals(lun.getPath())) {
                restoreUnit(snapshot, unit);
            }
        }
        messages.add("snap restore: LUN " + lun.getAbsolutePath() + " restored from " + snapshot.getAbsolutePath());
    }

    /**
     * Restores single files (or directories) from a snapshot. Each path is absolute and lies in a file system of the
     * layout; the snapshot is {@code <system>:/vol/<volume>:<name>} or a bare name (looked up on each file's volume).
     *
     * @throws SnapDriveError 0001-640 for a path on no managed file system, 0001-616 for a missing snapshot, 0001-608
     *         for a path the snapshot does not hold; nothing is restored then
     */
    public void restoreFiles(List<String> paths, String snapname) {
        List<File[]> copies = new ArrayList<File[]>();
        for (String path : paths) {
            String normalized = State.normalizeMountpoint(path);
            FileSystem fs = findFileSystemHolding(normalized);
            if (fs == null) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED, "file " + path + " is not on a file system managed by SnapDrive");
            }
            Snapshot snapshot = findSnapshot(snapname, fs.getSystem(), fs.getVolume());
            checkRestore(fs, snapshot);
            String relative = normalized.equals(fs.getMountpoint()) ? ""
                    : normalized.substring(fs.getMountpoint().equals("/") ? 1 : fs.getMountpoint().length() + 1);
            File unitDir = new File(State.snapshotDir(snapshot), State.unitKey(fs.getLun(), fs.getLv()));
            File source = relative.isEmpty() ? unitDir : new File(unitDir, relative);
            if (!Files.exists(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT,
                        "file " + path + " is not in snapshot " + snapshot.getAbsolutePath());
            }
            copies.add(new File[] { source, new File(normalized) });
        }
        for (File[] copy : copies) {
            File target = copy[1];
            if (State.normalizeMountpoint(target.getPath()).equals(findFileSystemHolding(target.getPath()).getMountpoint())) {
                HostFs.clearContent(target);
                HostFs.copyContent(copy[0], target);
            } else {
                HostFs.delete(target);
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new SnapDriveError(SnapDriveError.HOST_FAILURE, SnapDriveError.EXIT_FAILURE, "cannot create " + parent);
                }
                HostFs.copyEntry(copy[0], target);
            }
            messages.add("snap restore: file " + target + " restored");
        }
    }

    /**
     * Reverts a volume to a snapshot, as a volume-based restore does: every LUN the snapshot holds gets its content
     * back (LUNs deleted since are recreated, unmapped), and the volume's snapshots newer than it are deleted. LUNs
     * made after the snapshot are left as they are.
     *
     * @throws SnapDriveError 0001-616 when the snapshot does not exist, 0001-030 when a newer snapshot backs clones
     */
    public void restoreVolume(String system, String volume, String snapname) {
        Snapshot snapshot = findSnapshot(snapname, system, volume);
        List<Snapshot> newer = newerSnapshots(snapshot);
        for (Snapshot s : newer) {
            requireNotBusy(s);
        }
        for (String path : snapshot.luns.keySet()) {
            Lun lun = state.getLun(system, volume, path);
            if (lun == null) {
                lun = state.addLun(system, volume, path);
                lun.size = snapshot.luns.get(path);
            }
            restoreLun(lun, snapshot);
        }
        for (Snapshot s : newer) {
            deleteSnapshot(s.getSystem(), s.getVolume(), s.getName());
        }
        messages.add("snap restore: volume " + State.volumeKey(system, volume) + " restored from " + snapshot.getAbsolutePath());
    }

    /**
     * @return the snapshots of the snapshot's volume made after it, oldest first
     */
    public List<Snapshot> newerSnapshots(Snapshot snapshot) {
        List<Snapshot> result = new ArrayList<Snapshot>();
        for (Snapshot s : state.getSnapshots(snapshot.getSystem(), snapshot.getVolume())) {
            if (s.getCreated() > snapshot.getCreated()) {
                result.add(s);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ connects

    /**
     * Connects file systems of a snapshot at new mount points: each gets a clone of its LUN (a LUN clone in the same
     * volume, or a LUN in a volume clone when a clone volume name is given) mapped to a new device, and a new tmpfs
     * at the destination holding the snapshot's content. File systems in a volume group get the group's name, or
     * {@code <vg>_<n>} when that name is in use.
     *
     * @param pairs source mount point (as in the snapshot) and destination mount point
     * @param snapname {@code <system>:/vol/<volume>:<name>}; a source that this snapshot does not hold is looked up in
     *        the snapshots of the same name on other volumes
     * @param cloneVolumes volume clone name per source volume ({@code <system>:/vol/<volume>}), may be empty
     * @param prefix when not null, volume clones are named {@code <prefix>_<volume>} (unless named in cloneVolumes)
     * @return the new file systems
     * @throws SnapDriveError 0001-616, 0001-608 (a source the snapshot does not hold), 0001-020 (a destination in use)
     */
    public List<FileSystem> connectFileSystems(List<String[]> pairs, String snapname, Map<String, String> cloneVolumes,
            String prefix, boolean persistent) {
        Snapshot named = findSnapshot(snapname, null, null);
        List<Snapshot> sources = new ArrayList<Snapshot>();
        List<Unit> units = new ArrayList<Unit>();
        Set<String> destinations = new LinkedHashSet<String>();
        for (String[] pair : pairs) {
            String source = State.normalizeMountpoint(pair[0]);
            Snapshot found = null;
            Unit unit = null;
            List<Snapshot> candidates = new ArrayList<Snapshot>();
            candidates.add(named);
            for (Snapshot s : state.getSnapshots()) {
                if (s != named && s.getName().equals(named.getName())) {
                    candidates.add(s);
                }
            }
            for (Snapshot s : candidates) {
                for (Unit u : s.units) {
                    if (unit == null && source.equals(u.getMountpoint())) {
                        found = s;
                        unit = u;
                    }
                }
            }
            if (unit == null) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT,
                        "file system " + source + " is not in snapshot " + named.getAbsolutePath());
            }
            String destination = State.normalizeMountpoint(pair[1]);
            if (!destination.startsWith("/") || !destinations.add(destination)) {
                throw SnapDriveError.usage("bad or repeated destination " + pair[1]);
            }
            requireFreeDestination(new File(destination));
            sources.add(found);
            units.add(unit);
        }
        Map<String, Lun> clones = new LinkedHashMap<String, Lun>();
        Map<String, String> groups = new LinkedHashMap<String, String>();
        List<FileSystem> connected = new ArrayList<FileSystem>();
        int i = 0;
        for (String destination : destinations) {
            Snapshot snapshot = sources.get(i);
            Unit unit = units.get(i);
            i++;
            String cloneVolume = cloneVolumes.get(State.volumeKey(snapshot.getSystem(), snapshot.getVolume()));
            if (cloneVolume == null && prefix != null) {
                cloneVolume = prefix + "_" + snapshot.getVolume();
            }
            String key = State.lunKey(snapshot.getSystem(), snapshot.getVolume(), unit.getLun());
            Lun clone = clones.get(key);
            if (clone == null) {
                clone = cloneLun(snapshot, unit.getLun(), cloneVolume, null);
                clones.put(key, clone);
            }
            String vg = unit.getVg() == null ? null : groups.computeIfAbsent(unit.getVg(), this::freeVolumeGroupName);
            File dir = new File(destination);
            HostFs.mountTmpfs(clone.getDevice(), dir, clone.getSize());
            FileSystem fs = state.addFileSystem(destination, clone, unit.getFstype() == null ? "tmpfs" : unit.getFstype(),
                    vg, unit.getLv(), persistent);
            HostFs.copyContent(new File(State.snapshotDir(snapshot), unit.getKey()), dir);
            connected.add(fs);
            messages.add("connect: file system " + destination + " connected on " + clone.getDevice() + " ("
                    + clone.getAbsolutePath() + ")");
        }
        return connected;
    }

    private void requireFreeDestination(File destination) {
        String[] entries = destination.list();
        if (state.getFileSystem(destination.getPath()) != null || HostFs.isMountPoint(destination)
                || (destination.exists() && (entries == null || entries.length > 0))) {
            throw SnapDriveError.exists("destination " + destination + " is in use");
        }
    }

    /**
     * Connects LUNs of a snapshot as new LUNs mapped to new devices (bare LUNs: their content is kept under lundata).
     *
     * @param pairs source LUN path and destination LUN path, both in the volume without a leading slash
     * @param snapname {@code <system>:/vol/<volume>:<name>}
     * @param prefix when not null, the LUNs go into volume clone {@code <prefix>_<volume>}; else they are LUN clones
     *        in the snapshot's volume
     * @throws SnapDriveError 0001-616, 0001-373 (a source the snapshot does not hold), 0001-020 (a destination LUN
     *         that exists)
     */
    public List<Lun> connectLuns(List<String[]> pairs, String snapname, String prefix) {
        Snapshot snapshot = findSnapshot(snapname, null, null);
        String cloneVolume = prefix == null ? null : prefix + "_" + snapshot.getVolume();
        for (String[] pair : pairs) {
            if (!snapshot.luns.containsKey(State.stripSlash(pair[0]))) {
                throw SnapDriveError.notFound(SnapDriveError.LUN_NOT_FOUND,
                        "LUN " + pair[0] + " is not in snapshot " + snapshot.getAbsolutePath());
            }
            String target = State.stripSlash(pair[1]);
            if (!State.LUN_PATH.matcher(target).matches()) {
                throw SnapDriveError.usage("bad LUN path " + pair[1]);
            }
            if (state.getLun(snapshot.getSystem(), cloneVolume == null ? snapshot.getVolume() : cloneVolume, target) != null) {
                throw SnapDriveError.exists("LUN " + State.lunKey(snapshot.getSystem(),
                        cloneVolume == null ? snapshot.getVolume() : cloneVolume, target) + " already exists");
            }
        }
        List<Lun> connected = new ArrayList<Lun>();
        for (String[] pair : pairs) {
            String source = State.stripSlash(pair[0]);
            Lun clone = cloneLun(snapshot, source, cloneVolume, State.stripSlash(pair[1]));
            for (Unit unit : snapshot.units) {
                if (unit.getLun().equals(source)) {
                    HostFs.copyContent(new File(State.snapshotDir(snapshot), unit.getKey()),
                            State.lunDataDir(clone.getSystem(), clone.getVolume(), clone.getPath(), unit.getLv()));
                }
            }
            connected.add(clone);
            messages.add("connect: LUN " + clone.getAbsolutePath() + " connected on " + clone.getDevice());
        }
        return connected;
    }

    private Lun cloneLun(Snapshot snapshot, String lunPath, String cloneVolume, String targetPath) {
        String system = snapshot.getSystem();
        String volume;
        CloneKind kind;
        if (cloneVolume != null) {
            State.requireName("volume", cloneVolume);
            Volume clone = state.getVolume(system, cloneVolume);
            if (clone == null) {
                clone = state.addVolume(system, cloneVolume);
                clone.cloneKind = CloneKind.FLEX_CLONE;
                clone.parentVolume = snapshot.getVolume();
                clone.parentSnapshot = snapshot.getName();
                messages.add("connect: creating restricted volume clone " + clone.getAbsolutePath() + " ... success");
            } else if (clone.getCloneKind() != CloneKind.FLEX_CLONE || !snapshot.getVolume().equals(clone.getParentVolume())
                    || !snapshot.getName().equals(clone.getParentSnapshot())) {
                throw SnapDriveError.exists("volume " + clone.getAbsolutePath() + " already exists");
            }
            volume = cloneVolume;
            kind = CloneKind.NONE;
        } else {
            volume = snapshot.getVolume();
            kind = CloneKind.LUN_CLONE;
        }
        String path = targetPath != null ? targetPath : freeLunPath(system, volume, lunPath, kind == CloneKind.LUN_CLONE);
        Lun lun = state.addLun(system, volume, path);
        lun.size = snapshot.luns.getOrDefault(lunPath, 0L);
        lun.cloneKind = kind;
        lun.backingSnapshot = snapshot.getAbsolutePath();
        map(lun);
        return lun;
    }

    private String freeLunPath(String system, String volume, String base, boolean suffix) {
        if (!suffix && state.getLun(system, volume, base) == null) {
            return base;
        }
        for (int n = 0;; n++) {
            if (state.getLun(system, volume, base + "_" + n) == null) {
                return base + "_" + n;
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

    /**
     * @return a device name of the form {@code /dev/sd<letters>} that no LUN of the state uses and that does not
     *         exist on this host
     */
    public String allocateDevice() {
        Set<String> used = new LinkedHashSet<String>();
        for (Lun lun : state.getLuns()) {
            if (lun.getDevice() != null) {
                used.add(lun.getDevice());
            }
        }
        for (char first = 'a'; first <= 'z'; first++) {
            for (char second = 'a'; second <= 'z'; second++) {
                String device = "/dev/sd" + first + second;
                if (!used.contains(device) && !new File(device).exists()) {
                    return device;
                }
            }
        }
        throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE, "no free device name");
    }

    // ------------------------------------------------------------------ disconnects and deletes

    /**
     * Takes file systems off the host (unmounts them, or empties a plain directory) and releases the LUNs that no
     * file system uses any more.
     */
    public void releaseFileSystems(List<FileSystem> fileSystems, Release release) {
        Set<Lun> luns = new LinkedHashSet<Lun>();
        for (FileSystem fs : fileSystems) {
            Lun lun = state.getLun(fs.getSystem(), fs.getVolume(), fs.getLun());
            releaseHost(fs, lun, release);
            if (lun != null) {
                luns.add(lun);
            }
        }
        for (Lun lun : luns) {
            if (state.getFileSystemsOn(lun).isEmpty()) {
                releaseStorage(lun, release);
            }
        }
    }

    /**
     * Releases LUNs (and takes the file systems on them off the host first).
     */
    public void releaseLuns(List<Lun> luns, Release release) {
        for (Lun lun : luns) {
            for (FileSystem fs : state.getFileSystemsOn(lun)) {
                releaseHost(fs, lun, release);
            }
            releaseStorage(lun, release);
        }
    }

    private void releaseHost(FileSystem fs, Lun lun, Release release) {
        File mountpoint = new File(fs.getMountpoint());
        boolean keep = lun != null && release != Release.STORAGE_DELETE
                && !(release == Release.SNAP_DISCONNECT && isClone(lun));
        if (keep) {
            File data = State.lunDataDir(lun.getSystem(), lun.getVolume(), lun.getPath(), fs.getLv());
            HostFs.delete(data);
            HostFs.copyContent(mountpoint, data);
        }
        if (HostFs.isMountPoint(mountpoint)) {
            HostFs.unmount(mountpoint);
        } else {
            HostFs.clearContent(mountpoint);
        }
        state.removeFileSystem(fs);
        messages.add("disconnect: file system " + fs.getMountpoint() + " disconnected");
    }

    private void releaseStorage(Lun lun, Release release) {
        switch (release) {
            case STORAGE_DELETE:
                deleteLun(lun);
                break;
            case SNAP_DISCONNECT:
                if (isClone(lun)) {
                    deleteLun(lun);
                } else {
                    unmap(lun);
                }
                break;
            case SNAP_DISCONNECT_SPLIT:
                splitLun(lun);
                unmap(lun);
                break;
            case STORAGE_DISCONNECT:
                unmap(lun);
                break;
            default:
                throw new IllegalArgumentException(release.name());
        }
    }

    /**
     * Maps a LUN to a new host device (a device node made for it), when it is not mapped.
     */
    public void map(Lun lun) {
        if (lun.getDevice() == null) {
            lun.device = allocateDevice();
        }
        HostFs.createDeviceNode(lun.getDevice());
    }

    /**
     * Unmaps a LUN from its host device (and removes the device node made for it).
     */
    public void unmap(Lun lun) {
        if (lun.getDevice() != null) {
            HostFs.removeDeviceNode(lun.getDevice());
            lun.device = null;
            messages.add("disconnect: LUN " + lun.getAbsolutePath() + " unmapped");
        }
    }

    private void deleteLun(Lun lun) {
        if (lun.getDevice() != null) {
            HostFs.removeDeviceNode(lun.getDevice());
        }
        deleteLunData(lun);
        state.removeLun(lun);
        messages.add("delete: LUN " + lun.getAbsolutePath() + " deleted");
        Volume volume = state.getVolume(lun.getSystem(), lun.getVolume());
        if (volume != null && volume.getCloneKind() == CloneKind.FLEX_CLONE
                && state.getLuns(volume.getSystem(), volume.getName()).isEmpty()
                && state.getSnapshots(volume.getSystem(), volume.getName()).isEmpty()) {
            state.removeVolume(volume);
            HostFs.delete(State.volumeDataDir(volume.getSystem(), volume.getName()));
            messages.add("delete: volume clone " + volume.getAbsolutePath() + " destroyed");
        }
    }

    private void splitLun(Lun lun) {
        if (lun.getCloneKind() == CloneKind.LUN_CLONE) {
            lun.cloneKind = CloneKind.NONE;
            lun.backingSnapshot = null;
            messages.add("split: LUN clone " + lun.getAbsolutePath() + " split");
        }
        Volume volume = state.getVolume(lun.getSystem(), lun.getVolume());
        if (volume != null && volume.getCloneKind() == CloneKind.FLEX_CLONE) {
            splitVolumeClone(volume.getSystem(), volume.getName());
        }
    }

    /**
     * Splits a volume clone from its parent's snapshot: it becomes an ordinary volume (its LUNs keep their content).
     * Does nothing to a volume that is not a clone.
     */
    public void splitVolumeClone(String system, String volume) {
        Volume v = requireVolume(system, volume);
        if (v.getCloneKind() != CloneKind.FLEX_CLONE) {
            return;
        }
        v.cloneKind = CloneKind.NONE;
        v.parentVolume = null;
        v.parentSnapshot = null;
        for (Lun lun : state.getLuns(system, volume)) {
            if (lun.getCloneKind() == CloneKind.NONE) {
                lun.backingSnapshot = null;
            }
        }
        messages.add("split: volume clone " + v.getAbsolutePath() + " split");
    }
}
