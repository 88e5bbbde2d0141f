/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the state it keeps on disk and shares
 * between its command and its daemon — storage systems, volumes, LUNs, snapshots, clones, and the host file systems
 * that stand on the LUNs (the layout).
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's state, loaded from and saved to the state directory ({@link StandinFiles#stateDir()}). Load, change
 * and save it while holding {@link StateLock}.
 * <p>
 * Files in the state directory:
 * <ul>
 * <li>{@code layout}: the host file systems SnapDrive manages, one a line:
 * {@code <mountpoint> <storage-system> <volume> <lun> <device> <fstype> [vg=<vg>] [lv=<lv>] [nopersist]}
 * ({@code <lun>} is the LUN's path in its volume, e.g. {@code lun1}; {@code vg=} puts the file system on host volume
 * {@code /dev/mapper/<vg>-<lv>} of that volume group instead of directly on the LUN). A line naming a LUN, volume or
 * storage system not in {@code storage} creates it.</li>
 * <li>{@code storage}: storage systems, volumes, LUNs (with host device, clone kind, backing snapshot) and
 * snapshots, one record a line.</li>
 * <li>{@code snapshots/<system>/<volume>/<snapshot>/<unit>/}: the content of each snapshot, one directory per data
 * unit (a file system on a LUN; see {@link #unitKey}).</li>
 * <li>{@code lundata/<system>/<volume>/<unit>/}: the content of LUNs that no mounted file system holds
 * (disconnected, or connected as bare LUNs).</li>
 * </ul>
 */
public final class State {

    /** How a LUN or volume was cloned. */
    public enum CloneKind {
        NONE("none"), LUN_CLONE("lun-clone"), FLEX_CLONE("flex-clone");

        private final String text;

        CloneKind(String text) {
            this.text = text;
        }

        /** @return the kind as `storage show` prints it in the clone column ({@code lun-clone}, {@code flex-clone}) */
        public String getText() {
            return text;
        }

        static CloneKind parse(String text) {
            for (CloneKind kind : values()) {
                if (kind.text.equals(text)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("unknown clone kind " + text);
        }
    }

    /** A volume of a storage system. */
    public static final class Volume {
        private final String system;
        private final String name;
        CloneKind cloneKind = CloneKind.NONE;
        String parentVolume;
        String parentSnapshot;

        Volume(String system, String name) {
            this.system = system;
            this.name = name;
        }

        public String getSystem() {
            return system;
        }

        public String getName() {
            return name;
        }

        /** @return NONE, or FLEX_CLONE for a volume clone */
        public CloneKind getCloneKind() {
            return cloneKind;
        }

        /** @return the volume a clone was made of, or null */
        public String getParentVolume() {
            return parentVolume;
        }

        /** @return the snapshot (of the parent volume) a clone was made of, or null */
        public String getParentSnapshot() {
            return parentSnapshot;
        }

        /** @return {@code <system>:/vol/<name>} */
        public String getAbsolutePath() {
            return volumeKey(system, name);
        }
    }

    /** A LUN in a volume. */
    public static final class Lun {
        private final String system;
        private final String volume;
        private final String path;
        String device;
        long size;
        CloneKind cloneKind = CloneKind.NONE;
        String backingSnapshot;

        Lun(String system, String volume, String path) {
            this.system = system;
            this.volume = volume;
            this.path = path;
        }

        public String getSystem() {
            return system;
        }

        public String getVolume() {
            return volume;
        }

        /** @return the path in the volume, without a leading slash (e.g. {@code lun1}, {@code qt/lun1}) */
        public String getPath() {
            return path;
        }

        /** @return the host device the LUN is mapped to, or null when it is not connected */
        public String getDevice() {
            return device;
        }

        public long getSize() {
            return size;
        }

        /** @return NONE, or LUN_CLONE for a LUN clone (a LUN in a volume clone is NONE: see its volume) */
        public CloneKind getCloneKind() {
            return cloneKind;
        }

        /** @return the snapshot a clone is backed by ({@code <system>:/vol/<volume>:<snapshot>}), or null */
        public String getBackingSnapshot() {
            return backingSnapshot;
        }

        /** @return {@code <system>:/vol/<volume>/<path>} */
        public String getAbsolutePath() {
            return lunKey(system, volume, path);
        }
    }

    /** A data unit of a LUN in a snapshot: a file system on the LUN (lv null) or on a host volume over it. */
    public static final class Unit {
        private final String lun;
        private final String lv;
        String mountpoint;
        String fstype;
        String vg;

        Unit(String lun, String lv) {
            this.lun = lun;
            this.lv = lv;
        }

        public String getLun() {
            return lun;
        }

        public String getLv() {
            return lv;
        }

        /** @return where the file system was mounted when the snapshot was made, or null */
        public String getMountpoint() {
            return mountpoint;
        }

        public String getFstype() {
            return fstype;
        }

        public String getVg() {
            return vg;
        }

        public String getKey() {
            return unitKey(lun, lv);
        }
    }

    /** A snapshot of a volume. */
    public static final class Snapshot {
        private final String system;
        private final String volume;
        private final String name;
        long created;
        String host;
        final List<String> snapped = new ArrayList<String>();
        final Map<String, Long> luns = new TreeMap<String, Long>();
        final List<Unit> units = new ArrayList<Unit>();

        Snapshot(String system, String volume, String name) {
            this.system = system;
            this.volume = volume;
            this.name = name;
        }

        public String getSystem() {
            return system;
        }

        public String getVolume() {
            return volume;
        }

        public String getName() {
            return name;
        }

        /** @return creation time, milliseconds since the epoch */
        public long getCreated() {
            return created;
        }

        public String getHost() {
            return host;
        }

        /** @return the file specs it was created for (mount points, LUN paths, volume groups) */
        public List<String> getSnapped() {
            return snapped;
        }

        /** @return the LUNs it holds (path in the volume to size) */
        public Map<String, Long> getLuns() {
            return luns;
        }

        public List<Unit> getUnits() {
            return units;
        }

        /** @return {@code <system>:/vol/<volume>:<name>} */
        public String getAbsolutePath() {
            return snapshotKey(system, volume, name);
        }
    }

    /** A host file system SnapDrive manages (a line of the layout). */
    public static final class FileSystem {
        private final String mountpoint;
        String system;
        String volume;
        String lun;
        String fstype;
        String vg;
        String lv;
        boolean persistent = true;

        FileSystem(String mountpoint) {
            this.mountpoint = mountpoint;
        }

        public String getMountpoint() {
            return mountpoint;
        }

        public String getSystem() {
            return system;
        }

        public String getVolume() {
            return volume;
        }

        public String getLun() {
            return lun;
        }

        public String getFstype() {
            return fstype;
        }

        /** @return the volume group of its host volume, or null when it stands directly on the LUN */
        public String getVg() {
            return vg;
        }

        public String getLv() {
            return lv;
        }

        /** @return the host volume ({@code /dev/mapper/<vg>-<lv>}), or null */
        public String getHostVolume() {
            // Hyphens in the names are kept as they are here, while device-mapper doubles them: vg
            // a-b with lv c gives /dev/mapper/a-b-c here, but /dev/mapper/a--b-c under LVM.
            return vg == null ? null : "/dev/mapper/" + vg + "-" + lv;
        }

        public boolean isPersistent() {
            return persistent;
        }

        public String getLunPath() {
            return lunKey(system, volume, lun);
        }
    }

    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.+-]+");
    static final Pattern LUN_PATH = Pattern.compile("[A-Za-z0-9_.+-]+(/[A-Za-z0-9_.+-]+)*");
    private static final Pattern VOLUME_PATH = Pattern.compile("([^\\s:/]+):/vol/([^\\s:/]+)");
    private static final Pattern LUN_ABSOLUTE = Pattern.compile("([^\\s:/]+):/vol/([^\\s:/]+)/([^\\s:]+)");
    private static final Pattern SNAPSHOT_PATH = Pattern.compile("([^\\s:/]+):/vol/([^\\s:/]+):([^\\s:/]+)");

    private final TreeSet<String> systems = new TreeSet<String>();
    private final Map<String, Volume> volumes = new TreeMap<String, Volume>();
    private final Map<String, Lun> luns = new TreeMap<String, Lun>();
    private final Map<String, Snapshot> snapshots = new TreeMap<String, Snapshot>();
    private final Map<String, FileSystem> fileSystems = new TreeMap<String, FileSystem>();

    private State() {
    }

    // ------------------------------------------------------------------ names

    static String volumeKey(String system, String volume) {
        return system + ":/vol/" + volume;
    }

    static String lunKey(String system, String volume, String path) {
        return volumeKey(system, volume) + "/" + path;
    }

    static String snapshotKey(String system, String volume, String name) {
        return volumeKey(system, volume) + ":" + name;
    }

    /**
     * @return the directory name of a data unit: the LUN path with {@code /} escaped, then {@code @<lv>} if any
     */
    public static String unitKey(String lun, String lv) {
        String key = lun.replace("%", "%25").replace("/", "%2F");
        return lv == null ? key : key + "@" + lv;
    }

    /** @return {system, volume} of {@code <system>:/vol/<volume>}, or null */
    public static String[] parseVolumePath(String path) {
        Matcher m = VOLUME_PATH.matcher(path);
        return m.matches() ? new String[] { m.group(1), m.group(2) } : null;
    }

    /** @return {system, volume, lun path} of {@code <system>:/vol/<volume>/<lun>}, or null */
    public static String[] parseLunPath(String path) {
        Matcher m = LUN_ABSOLUTE.matcher(path);
        return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3) } : null;
    }

    /** @return {system, volume, snapshot} of {@code <system>:/vol/<volume>:<snapshot>}, or null */
    public static String[] parseSnapshotPath(String path) {
        Matcher m = SNAPSHOT_PATH.matcher(path);
        return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3) } : null;
    }

    // ------------------------------------------------------------------ files

    static File storageFile() {
        return new File(StandinFiles.stateDir(), "storage");
    }

    static File layoutFile() {
        return new File(StandinFiles.stateDir(), "layout");
    }

    /** @return the directory of a snapshot's content */
    public static File snapshotDir(Snapshot snapshot) {
        return new File(StandinFiles.stateDir(),
                "snapshots/" + snapshot.system + "/" + snapshot.volume + "/" + snapshot.name);
    }

    /** @return the directory of the content of a LUN's data unit that no mounted file system holds */
    public static File lunDataDir(String system, String volume, String lun, String lv) {
        return new File(volumeDataDir(system, volume), unitKey(lun, lv));
    }

    static File volumeDataDir(String system, String volume) {
        return new File(StandinFiles.stateDir(), "lundata/" + system + "/" + volume);
    }

    // ------------------------------------------------------------------ load / save

    /**
     * Reads the state from the state directory (the caller holds {@link StateLock}).
     */
    public static State load() {
        // SnapDrive learns storage systems, LUNs and snapshots by asking the storage systems and
        // the host; this stub knows only what the storage and layout files in the state directory
        // hold.
        State state = new State();
        try {
            File storage = storageFile();
            if (storage.isFile()) {
                int number = 0;
                for (String line : Files.readAllLines(storage.toPath(), StandardCharsets.UTF_8)) {
                    number++;
                    String[] f = line.trim().split("\\s+");
                    if (line.trim().isEmpty() || f[0].startsWith("#")) {
                        continue;
                    }
                    try {
                        state.parseStorageLine(f);
                    } catch (RuntimeException e) {
                        throw new IOException(storage + " line " + number + ": " + e.getMessage(), e);
                    }
                }
            }
            File layout = layoutFile();
            if (layout.isFile()) {
                int number = 0;
                for (String line : Files.readAllLines(layout.toPath(), StandardCharsets.UTF_8)) {
                    number++;
                    String[] f = line.trim().split("\\s+");
                    if (line.trim().isEmpty() || f[0].startsWith("#")) {
                        continue;
                    }
                    try {
                        state.parseLayoutLine(f);
                    } catch (RuntimeException e) {
                        throw new IOException(layout + " line " + number + ": " + e.getMessage(), e);
                    }
                }
            }
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "cannot read the state: " + e.getMessage(), e);
        }
        return state;
    }

    private static String nullable(String field) {
        return "-".equals(field) ? null : field;
    }

    private static String field(String value) {
        return value == null ? "-" : value;
    }

    private void parseStorageLine(String[] f) {
        switch (f[0]) {
            case "system":
                systems.add(f[1]);
                break;
            case "volume": {
                Volume volume = addVolume(f[1], f[2]);
                volume.cloneKind = CloneKind.parse(f[3]);
                volume.parentVolume = nullable(f[4]);
                volume.parentSnapshot = nullable(f[5]);
                break;
            }
            case "lun": {
                Lun lun = addLun(f[1], f[2], f[3]);
                lun.device = nullable(f[4]);
                lun.size = Long.parseLong(f[5]);
                lun.cloneKind = CloneKind.parse(f[6]);
                lun.backingSnapshot = nullable(f[7]);
                break;
            }
            case "snapshot": {
                Snapshot snapshot = addSnapshot(f[1], f[2], f[3]);
                snapshot.created = Long.parseLong(f[4]);
                snapshot.host = f[5];
                break;
            }
            case "snapped":
                requireSnapshot(f).snapped.add(f[4]);
                break;
            case "snaplun":
                requireSnapshot(f).luns.put(f[4], Long.parseLong(f[5]));
                break;
            case "snapunit": {
                Unit unit = new Unit(f[4], nullable(f[5]));
                unit.mountpoint = nullable(f[6]);
                unit.fstype = nullable(f[7]);
                unit.vg = nullable(f[8]);
                requireSnapshot(f).units.add(unit);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private Snapshot requireSnapshot(String[] f) {
        Snapshot snapshot = getSnapshot(f[1], f[2], f[3]);
        if (snapshot == null) {
            throw new IllegalArgumentException("no snapshot record before " + f[0]);
        }
        return snapshot;
    }

    private void parseLayoutLine(String[] f) {
        if (f.length < 6) {
            throw new IllegalArgumentException(
                    "expected <mountpoint> <storage-system> <volume> <lun> <device> <fstype> [vg=<vg>] [lv=<lv>] [nopersist]");
        }
        FileSystem fs = new FileSystem(normalizeMountpoint(f[0]));
        fs.system = f[1];
        fs.volume = f[2];
        fs.lun = stripSlash(f[3]);
        fs.fstype = f[5];
        for (int i = 6; i < f.length; i++) {
            if (f[i].startsWith("vg=")) {
                fs.vg = f[i].substring(3);
            } else if (f[i].startsWith("lv=")) {
                fs.lv = f[i].substring(3);
            } else if (f[i].equals("nopersist")) {
                fs.persistent = false;
            } else {
                throw new IllegalArgumentException("unknown option " + f[i]);
            }
        }
        validateFileSystem(fs);
        Lun lun = getLun(fs.system, fs.volume, fs.lun);
        if (lun == null) {
            lun = addLun(fs.system, fs.volume, fs.lun);
            // A LUN created from the layout gets the host file system's total space as its size,
            // where SnapDrive reports the size the storage system gives for the LUN.
            lun.size = HostFs.totalSpace(new File(fs.mountpoint));
        }
        if (lun.device == null) {
            if ("-".equals(f[4]) || !f[4].startsWith("/dev/")) {
                throw new IllegalArgumentException("the LUN of " + fs.mountpoint + " needs a device under /dev");
            }
            lun.device = f[4];
        }
        fileSystems.put(fs.mountpoint, fs);
    }

    static void validateFileSystem(FileSystem fs) {
        if (!fs.mountpoint.startsWith("/")) {
            throw new IllegalArgumentException("mount point must be an absolute path: " + fs.mountpoint);
        }
        requireName("storage system", fs.system);
        requireName("volume", fs.volume);
        if (!LUN_PATH.matcher(fs.lun).matches()) {
            throw new IllegalArgumentException("bad LUN path " + fs.lun);
        }
        if (fs.vg != null) {
            requireName("volume group", fs.vg);
            if (fs.lv == null) {
                fs.lv = "lv_" + fs.lun.replace('/', '_');
            }
            requireName("logical volume", fs.lv);
        } else if (fs.lv != null) {
            throw new IllegalArgumentException("lv= needs vg=");
        }
    }

    static void requireName(String what, String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("bad " + what + " name " + name);
        }
    }

    static String stripSlash(String lun) {
        return lun.startsWith("/") ? lun.substring(1) : lun;
    }

    /** @return the path without trailing slashes (except for {@code /}) */
    public static String normalizeMountpoint(String path) {
        String result = path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Writes the state to the state directory (the caller holds {@link StateLock}).
     */
    public void save() {
        List<String> storage = new ArrayList<String>();
        storage.add("# SnapDrive stand-in storage state: change it only under the state lock");
        for (String system : systems) {
            storage.add("system " + system);
        }
        for (Volume v : volumes.values()) {
            storage.add(String.join(" ", "volume", v.system, v.name, v.cloneKind.getText(), field(v.parentVolume),
                    field(v.parentSnapshot)));
        }
        for (Lun l : luns.values()) {
            storage.add(String.join(" ", "lun", l.system, l.volume, l.path, field(l.device), Long.toString(l.size),
                    l.cloneKind.getText(), field(l.backingSnapshot)));
        }
        for (Snapshot s : snapshots.values()) {
            String key = String.join(" ", s.system, s.volume, s.name);
            storage.add(String.join(" ", "snapshot", key, Long.toString(s.created), s.host));
            for (String snapped : s.snapped) {
                storage.add(String.join(" ", "snapped", key, snapped));
            }
            for (Map.Entry<String, Long> lun : s.luns.entrySet()) {
                storage.add(String.join(" ", "snaplun", key, lun.getKey(), Long.toString(lun.getValue())));
            }
            for (Unit u : s.units) {
                storage.add(String.join(" ", "snapunit", key, u.lun, field(u.lv), field(u.mountpoint), field(u.fstype),
                        field(u.vg)));
            }
        }
        List<String> layout = new ArrayList<String>();
        layout.add("# <mountpoint> <storage-system> <volume> <lun> <device> <fstype> [vg=<vg>] [lv=<lv>] [nopersist]");
        for (FileSystem fs : fileSystems.values()) {
            Lun lun = getLun(fs.system, fs.volume, fs.lun);
            StringBuilder line = new StringBuilder(String.join(" ", fs.mountpoint, fs.system, fs.volume, fs.lun,
                    field(lun == null ? null : lun.device), fs.fstype));
            if (fs.vg != null) {
                line.append(" vg=").append(fs.vg).append(" lv=").append(fs.lv);
            }
            if (!fs.persistent) {
                line.append(" nopersist");
            }
            layout.add(line.toString());
        }
        try {
            write(storageFile(), storage);
            write(layoutFile(), layout);
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "cannot write the state: " + e.getMessage(), e);
        }
    }

    private static void write(File file, List<String> lines) throws IOException {
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(temp.toPath(), lines, StandardCharsets.UTF_8);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ------------------------------------------------------------------ queries

    public Collection<String> getStorageSystems() {
        return systems;
    }

    public Volume getVolume(String system, String name) {
        return volumes.get(volumeKey(system, name));
    }

    public List<Volume> getVolumes() {
        return new ArrayList<Volume>(volumes.values());
    }

    public Lun getLun(String system, String volume, String path) {
        return luns.get(lunKey(system, volume, path));
    }

    /** @return the LUN of {@code <system>:/vol/<volume>/<path>}, or null */
    public Lun getLun(String absolutePath) {
        return luns.get(absolutePath);
    }

    public List<Lun> getLuns() {
        return new ArrayList<Lun>(luns.values());
    }

    public List<Lun> getLuns(String system, String volume) {
        List<Lun> result = new ArrayList<Lun>();
        for (Lun lun : luns.values()) {
            if (lun.system.equals(system) && lun.volume.equals(volume)) {
                result.add(lun);
            }
        }
        return result;
    }

    public Lun getLunByDevice(String device) {
        for (Lun lun : luns.values()) {
            if (device.equals(lun.device)) {
                return lun;
            }
        }
        return null;
    }

    public Snapshot getSnapshot(String system, String volume, String name) {
        return snapshots.get(snapshotKey(system, volume, name));
    }

    /** @return the volume's snapshots, oldest first */
    public List<Snapshot> getSnapshots(String system, String volume) {
        List<Snapshot> result = new ArrayList<Snapshot>();
        for (Snapshot snapshot : snapshots.values()) {
            if (snapshot.system.equals(system) && snapshot.volume.equals(volume)) {
                result.add(snapshot);
            }
        }
        result.sort(Comparator.comparingLong(Snapshot::getCreated));
        return result;
    }

    public List<Snapshot> getSnapshots() {
        return new ArrayList<Snapshot>(snapshots.values());
    }

    public FileSystem getFileSystem(String mountpoint) {
        return fileSystems.get(normalizeMountpoint(mountpoint));
    }

    public List<FileSystem> getFileSystems() {
        return new ArrayList<FileSystem>(fileSystems.values());
    }

    public List<FileSystem> getFileSystemsOn(Lun lun) {
        List<FileSystem> result = new ArrayList<FileSystem>();
        for (FileSystem fs : fileSystems.values()) {
            if (fs.system.equals(lun.system) && fs.volume.equals(lun.volume) && fs.lun.equals(lun.path)) {
                result.add(fs);
            }
        }
        return result;
    }

    public List<FileSystem> getFileSystemsInVolumeGroup(String vg) {
        List<FileSystem> result = new ArrayList<FileSystem>();
        for (FileSystem fs : fileSystems.values()) {
            if (vg.equals(fs.vg)) {
                result.add(fs);
            }
        }
        return result;
    }

    public FileSystem getFileSystemByHostVolume(String hostVolume) {
        for (FileSystem fs : fileSystems.values()) {
            if (hostVolume.equals(fs.getHostVolume())) {
                return fs;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ changes

    Volume addVolume(String system, String name) {
        requireName("storage system", system);
        requireName("volume", name);
        systems.add(system);
        return volumes.computeIfAbsent(volumeKey(system, name), k -> new Volume(system, name));
    }

    Lun addLun(String system, String volume, String path) {
        if (!LUN_PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("bad LUN path " + path);
        }
        addVolume(system, volume);
        return luns.computeIfAbsent(lunKey(system, volume, path), k -> new Lun(system, volume, path));
    }

    Snapshot addSnapshot(String system, String volume, String name) {
        requireName("snapshot", name);
        addVolume(system, volume);
        return snapshots.computeIfAbsent(snapshotKey(system, volume, name), k -> new Snapshot(system, volume, name));
    }

    FileSystem addFileSystem(String mountpoint, Lun lun, String fstype, String vg, String lv, boolean persistent) {
        FileSystem fs = new FileSystem(normalizeMountpoint(mountpoint));
        fs.system = lun.system;
        fs.volume = lun.volume;
        fs.lun = lun.path;
        fs.fstype = fstype;
        fs.vg = vg;
        fs.lv = lv;
        fs.persistent = persistent;
        validateFileSystem(fs);
        fileSystems.put(fs.mountpoint, fs);
        return fs;
    }

    void removeFileSystem(FileSystem fs) {
        fileSystems.remove(fs.mountpoint);
    }

    void removeLun(Lun lun) {
        luns.remove(lun.getAbsolutePath());
    }

    void removeSnapshot(Snapshot snapshot) {
        snapshots.remove(snapshot.getAbsolutePath());
    }

    void removeVolume(Volume volume) {
        volumes.remove(volume.getAbsolutePath());
    }

    void removeStorageSystem(String system) {
        systems.remove(system);
    }
}
