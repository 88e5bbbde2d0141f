/*
 * Stand-in for SnapDrive for UNIX's command /usr/sbin/snapdrive: answers the command lines SnapFile builds
 * (SnapDriveUnixCli) in the output formats its parsers read, working on the stand-in's state and this host's mounts.
 */
package standin.snapdrive;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.snapdrive.Operations.Release;
import standin.snapdrive.State.CloneKind;
import standin.snapdrive.State.FileSystem;
import standin.snapdrive.State.Lun;
import standin.snapdrive.State.Snapshot;
import standin.snapdrive.State.Volume;

/**
 * {@code snapdrive <command> ...}. Output goes to stdout; a failure prints {@code NNNN-NNN Command error: ...} on
 * stderr and exits non-zero ({@link SnapDriveError}).
 */
public final class SnapDriveCommand {

    /** The SnapDrive version reported (4.2 or later: SnapFile then uses no ZAPI). */
    public static final String VERSION = "5.2.2";

    private static final String SNAP_LIST_RULER =
            "--------------------------------------------------------------------------------";

    private final List<String> out = new ArrayList<String>();

    private SnapDriveCommand() {
    }

    public static void main(String[] args) {
        SnapDriveCommand command = new SnapDriveCommand();
        PrintStream stdout = new PrintStream(System.out, false, StandardCharsets.UTF_8);
        int status = 0;
        String error = null;
        try {
            command.run(args);
        } catch (SnapDriveError e) {
            error = e.toErrorLine();
            status = e.getExitStatus();
        } catch (RuntimeException e) {
            error = SnapDriveError.INTERNAL + " Command error: " + e;
            status = SnapDriveError.EXIT_FAILURE;
        }
        for (String line : command.out) {
            stdout.println(line);
        }
        stdout.flush();
        if (error != null) {
            System.err.println(error.replace('\n', ' '));
            System.err.flush();
        }
        System.exit(status);
    }

    // ------------------------------------------------------------------ command line

    /** The options of a command line in order: a name ({@code -fs}) and the values after it. */
    private static final class Options {
        private final List<String> names = new ArrayList<String>();
        private final List<List<String>> values = new ArrayList<List<String>>();

        Options(List<String> args) {
            for (String arg : args) {
                if (arg.startsWith("-") && arg.length() > 1) {
                    names.add(arg);
                    values.add(new ArrayList<String>());
                } else if (values.isEmpty()) {
                    throw SnapDriveError.usage("unexpected argument " + arg);
                } else {
                    values.get(values.size() - 1).add(arg);
                }
            }
        }

        void allow(String... allowed) {
            List<String> known = Arrays.asList(allowed);
            for (String name : names) {
                if (!known.contains(name)) {
                    throw SnapDriveError.usage("unknown option " + name);
                }
            }
        }

        boolean has(String name) {
            return names.contains(name);
        }

        /** @return the values of every occurrence of the option */
        List<String> all(String name) {
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    result.addAll(values.get(i));
                }
            }
            return result;
        }

        /** @return the values of every occurrence of the option, taken in pairs */
        List<String[]> pairs(String name) {
            List<String[]> result = new ArrayList<String[]>();
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    List<String> v = values.get(i);
                    if (v.isEmpty() || v.size() % 2 != 0) {
                        throw SnapDriveError.usage(name + " needs pairs of values");
                    }
                    for (int j = 0; j < v.size(); j += 2) {
                        result.add(new String[] { v.get(j), v.get(j + 1) });
                    }
                }
            }
            return result;
        }

        /** @return the single value of an option, or null when it is absent */
        String single(String name) {
            List<String> v = all(name);
            if (!has(name)) {
                return null;
            }
            if (v.size() != 1) {
                throw SnapDriveError.usage(name + " needs one value");
            }
            return v.get(0);
        }

        void requireValues(String... flags) {
            for (String flag : flags) {
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equals(flag) && values.get(i).isEmpty()) {
                        throw SnapDriveError.usage(flag + " needs a value");
                    }
                }
            }
        }
    }

    private void run(String[] args) {
        List<String> words = Arrays.asList(args);
        String command = words.size() > 0 ? words.get(0) : "";
        String sub = words.size() > 1 ? words.get(1) : "";
        List<String> rest = words.size() > 2 ? words.subList(2, words.size()) : List.of();
        switch (command) {
            case "version":
                out.add("snapdrive Version " + VERSION);
                return;
            case "config":
                if (sub.equals("show")) {
                    configShow();
                    return;
                }
                if (sub.equals("list") && rest.equals(List.of("-mgmtpath"))) {
                    configListManagementPaths();
                    return;
                }
                break;
            case "storage":
                switch (sub) {
                    case "show":
                        storageShow(new Options(rest));
                        return;
                    case "disconnect":
                        release(new Options(rest), Release.STORAGE_DISCONNECT);
                        return;
                    case "delete":
                        release(new Options(rest), Release.STORAGE_DELETE);
                        return;
                    default:
                        break;
                }
                break;
            case "snap":
                switch (sub) {
                    case "create":
                        snapCreate(new Options(rest));
                        return;
                    case "list":
                        snapList(new Options(rest));
                        return;
                    case "delete":
                        snapDelete(new Options(rest));
                        return;
                    case "restore":
                        snapRestore(new Options(rest));
                        return;
                    case "connect":
                        snapConnect(new Options(rest));
                        return;
                    case "disconnect": {
                        Options options = new Options(rest);
                        release(options, options.has("-split") ? Release.SNAP_DISCONNECT_SPLIT : Release.SNAP_DISCONNECT);
                        return;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        throw SnapDriveError.usage("unknown command: snapdrive " + String.join(" ", words));
    }

    // ------------------------------------------------------------------ config, version

    private void configShow() {
        for (Map.Entry<String, String> entry : StandinFiles.readConfig().entrySet()) {
            out.add(entry.getKey() + "=" + entry.getValue());
        }
    }

    private void configListManagementPaths() {
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            List<String[]> rows = new ArrayList<String[]>();
            for (String system : state.getStorageSystems()) {
                rows.add(new String[] { system, system, system });
            }
            table(new String[] { "system name", "management interface", "datapath interface" }, rows);
        }
    }

    // ------------------------------------------------------------------ storage show

    private void storageShow(Options options) {
        options.allow("-fs", "-vg", "-hostvol", "-lun", "-dev", "-v", "-verbose", "-quiet");
        options.requireValues("-fs", "-vg", "-hostvol", "-lun");
        if (!(options.has("-fs") || options.has("-vg") || options.has("-hostvol") || options.has("-lun")
                || options.has("-dev"))) {
            throw SnapDriveError.usage("storage show needs -fs, -vg, -hostvol, -lun or -dev");
        }
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            List<String> lines = new ArrayList<String>();
            Set<Lun> luns = new LinkedHashSet<Lun>();
            for (String mountpoint : options.all("-fs")) {
                FileSystem fs = state.getFileSystem(mountpoint);
                if (fs == null) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                            "file system " + mountpoint + " is not managed by SnapDrive");
                }
                describe(state, List.of(fs), lines, luns);
            }
            for (String hostVolume : options.all("-hostvol")) {
                FileSystem fs = state.getFileSystemByHostVolume(hostVolume);
                if (fs == null) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                            "host volume " + hostVolume + " is not managed by SnapDrive");
                }
                describe(state, List.of(fs), lines, luns);
            }
            for (String vg : options.all("-vg")) {
                List<FileSystem> fileSystems = state.getFileSystemsInVolumeGroup(vg);
                if (fileSystems.isEmpty()) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                            "volume group " + vg + " is not managed by SnapDrive");
                }
                describe(state, fileSystems, lines, luns);
            }
            for (String path : options.all("-lun")) {
                Lun lun = state.getLun(path);
                if (lun == null || lun.getDevice() == null) {
                    throw SnapDriveError.notFound(SnapDriveError.LUN_NOT_FOUND,
                            "LUN " + path + (lun == null ? " does not exist" : " is not connected to this host"));
                }
                describe(state, state.getFileSystemsOn(lun), lines, luns);
                luns.add(lun);
            }
            if (options.has("-dev")) {
                for (Lun lun : state.getLuns()) {
                    if (lun.getDevice() != null) {
                        luns.add(lun);
                    }
                }
                if (luns.isEmpty()) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED, "no LUN is connected to this host");
                }
            }
            out.addAll(lines);
            List<String[]> rows = new ArrayList<String[]>();
            for (Lun lun : luns) {
                HostFs.createDeviceNode(lun.getDevice());
                // Every LUN gets the same adapter, path, protocol and state ("-", "P", "iscsi",
                // "online") in this stub. SnapDrive for UNIX reports each LUN's own values, such
                // as fcp for a Fibre Channel LUN.
                rows.add(new String[] { lun.getDevice(), "-", "P", size(lun.getSize()), "iscsi", "online",
                        cloneColumn(state, lun), lun.getAbsolutePath(),
                        lun.getBackingSnapshot() == null ? "-" : lun.getBackingSnapshot() });
            }
            table(new String[] { "device filename", "adapter", "path", "size", "proto", "state", "clone", "lun path",
                "backing snapshot" }, rows);
        }
    }

    /**
     * Adds the lines of file systems (and of their volume groups) and the LUNs they stand on.
     */
    private static void describe(State state, List<FileSystem> fileSystems, List<String> lines, Set<Lun> luns) {
        String group = null;
        for (FileSystem fs : fileSystems) {
            Lun lun = state.getLun(fs.getSystem(), fs.getVolume(), fs.getLun());
            // This stub counts a file system as mounted whenever its mountpoint is a directory, so
            // an unmounted file system whose directory remains still shows its mount point.
            // SnapDrive for UNIX reports whether the file system is actually mounted.
            String mount = new java.io.File(fs.getMountpoint()).isDirectory() ? fs.getMountpoint() : "NOT MOUNTED";
            String tail = " mount point: " + mount + (fs.isPersistent() ? " (persistent)" : " (non-persistent)")
                    + " fstype " + fs.getFstype();
            if (fs.getVg() == null) {
                lines.add("raw device: " + (lun == null ? "-" : lun.getDevice()) + tail);
                if (lun != null) {
                    luns.add(lun);
                }
            } else {
                if (!fs.getVg().equals(group)) {
                    group = fs.getVg();
                    lines.add("dg: " + group + " dgtype lvm");
                    for (FileSystem member : state.getFileSystemsInVolumeGroup(group)) {
                        Lun memberLun = state.getLun(member.getSystem(), member.getVolume(), member.getLun());
                        if (memberLun != null) {
                            luns.add(memberLun);
                        }
                    }
                }
                lines.add("hostvol: " + fs.getHostVolume() + " state: AVAIL");
                lines.add("fs: " + fs.getHostVolume() + tail);
            }
        }
    }

    private static String cloneColumn(State state, Lun lun) {
        if (lun.getCloneKind() == CloneKind.LUN_CLONE) {
            return CloneKind.LUN_CLONE.getText();
        }
        Volume volume = state.getVolume(lun.getSystem(), lun.getVolume());
        if (volume != null && volume.getCloneKind() == CloneKind.FLEX_CLONE) {
            return CloneKind.FLEX_CLONE.getText();
        }
        return "No";
    }

    private static String size(long bytes) {
        long megabytes = Math.max(1, (bytes + (1 << 20) - 1) >> 20);
        return megabytes % 1024 == 0 ? (megabytes / 1024) + "g" : megabytes + "m";
    }

    /**
     * Adds a table: a header line, a ruler of dashes, then the rows; columns are two spaces apart.
     */
    private void table(String[] header, List<String[]> rows) {
        int[] widths = new int[header.length];
        for (int i = 0; i < header.length; i++) {
            widths[i] = header[i].length();
            for (String[] row : rows) {
                widths[i] = Math.max(widths[i], row[i].length());
            }
        }
        out.add(formatRow(header, widths));
        String[] ruler = new String[header.length];
        for (int i = 0; i < header.length; i++) {
            ruler[i] = "-".repeat(widths[i]);
        }
        out.add(formatRow(ruler, widths));
        for (String[] row : rows) {
            out.add(formatRow(row, widths));
        }
    }

    private static String formatRow(String[] cells, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                line.append("  ");
            }
            line.append(cells[i]);
            if (i < cells.length - 1) {
                line.append(" ".repeat(widths[i] - cells[i].length()));
            }
        }
        return line.toString();
    }

    // ------------------------------------------------------------------ file specs

    /**
     * Resolves the file specs of a command line (-fs, -hostvol, -vg, -lun) to the volumes they lie on, each with
     * the specs to record for it.
     *
     * @param lenient skip specs that name nothing (else fail)
     */
    private static Map<Volume, List<String>> volumesOf(State state, Options options, boolean lenient) {
        Map<Volume, List<String>> result = new LinkedHashMap<Volume, List<String>>();
        for (String mountpoint : options.all("-fs")) {
            FileSystem fs = state.getFileSystem(mountpoint);
            if (fs == null && !lenient) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                        "file system " + mountpoint + " is not managed by SnapDrive");
            }
            if (fs != null) {
                addSpec(result, state.getVolume(fs.getSystem(), fs.getVolume()), fs.getMountpoint());
            }
        }
        for (String hostVolume : options.all("-hostvol")) {
            FileSystem fs = state.getFileSystemByHostVolume(hostVolume);
            if (fs == null && !lenient) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                        "host volume " + hostVolume + " is not managed by SnapDrive");
            }
            if (fs != null) {
                addSpec(result, state.getVolume(fs.getSystem(), fs.getVolume()), fs.getMountpoint());
            }
        }
        for (String vg : options.all("-vg")) {
            List<FileSystem> fileSystems = state.getFileSystemsInVolumeGroup(vg);
            if (fileSystems.isEmpty() && !lenient) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED, "volume group " + vg + " is not managed by SnapDrive");
            }
            for (FileSystem fs : fileSystems) {
                addSpec(result, state.getVolume(fs.getSystem(), fs.getVolume()), vg);
            }
        }
        for (String path : options.all("-lun")) {
            Lun lun = state.getLun(path);
            if (lun == null && !lenient) {
                throw SnapDriveError.notFound(SnapDriveError.LUN_NOT_FOUND, "LUN " + path + " does not exist");
            }
            if (lun != null) {
                addSpec(result, state.getVolume(lun.getSystem(), lun.getVolume()), lun.getAbsolutePath());
            }
        }
        return result;
    }

    private static void addSpec(Map<Volume, List<String>> result, Volume volume, String spec) {
        List<String> specs = result.computeIfAbsent(volume, v -> new ArrayList<String>());
        if (!specs.contains(spec)) {
            specs.add(spec);
        }
    }

    private static final String[] FILE_SPECS = { "-fs", "-hostvol", "-vg", "-lun" };

    // ------------------------------------------------------------------ snap create / list / delete

    private void snapCreate(Options options) {
        options.allow("-fs", "-hostvol", "-vg", "-lun", "-snapname", "-unrelated", "-force", "-noprompt", "-noquiesce");
        options.requireValues(FILE_SPECS);
        String snapname = options.single("-snapname");
        if (snapname == null) {
            throw SnapDriveError.usage("snap create needs -snapname");
        }
        String[] full = State.parseSnapshotPath(snapname);
        String name = full == null ? snapname : full[2];
        if (!State.NAME.matcher(name).matches()) {
            throw SnapDriveError.usage("bad snapshot name " + snapname);
        }
        run(operations -> {
            Map<Volume, List<String>> volumes = volumesOf(operations.getState(), options, false);
            if (volumes.isEmpty()) {
                throw SnapDriveError.usage("snap create needs a file spec (-fs, -hostvol, -vg or -lun)");
            }
            for (Volume volume : volumes.keySet()) {
                if (operations.getState().getSnapshot(volume.getSystem(), volume.getName(), name) != null) {
                    throw SnapDriveError.exists("snapshot " + State.snapshotKey(volume.getSystem(), volume.getName(), name)
                            + " already exists");
                }
            }
            for (Map.Entry<Volume, List<String>> entry : volumes.entrySet()) {
                operations.createSnapshot(entry.getKey().getSystem(), entry.getKey().getName(), name, entry.getValue());
            }
        });
    }

    private void snapList(Options options) {
        options.allow("-fs", "-hostvol", "-vg", "-lun", "-snapname", "-v", "-verbose", "-quiet");
        options.requireValues(FILE_SPECS);
        options.requireValues("-snapname");
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            Set<Volume> volumes = volumesOf(state, options, true).keySet();
            List<Snapshot> found = new ArrayList<Snapshot>();
            if (options.has("-snapname")) {
                for (String snapname : options.all("-snapname")) {
                    String[] full = State.parseSnapshotPath(snapname);
                    if (full != null) {
                        Snapshot snapshot = state.getSnapshot(full[0], full[1], full[2]);
                        if (snapshot != null) {
                            found.add(snapshot);
                        }
                    } else {
                        for (Volume volume : volumes) {
                            Snapshot snapshot = state.getSnapshot(volume.getSystem(), volume.getName(), snapname);
                            if (snapshot != null) {
                                found.add(snapshot);
                            }
                        }
                    }
                }
            } else {
                for (Volume volume : volumes) {
                    found.addAll(state.getSnapshots(volume.getSystem(), volume.getName()));
                }
            }
            out.add("snap name                                 host                 date          snapped");
            out.add(SNAP_LIST_RULER);
            SimpleDateFormat date = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
            for (Snapshot snapshot : new LinkedHashSet<Snapshot>(found)) {
                StringBuilder line = new StringBuilder(String.format("%-40s  %-20s %s", snapshot.getAbsolutePath(),
                        snapshot.getHost(), date.format(new Date(snapshot.getCreated()))));
                for (String snapped : snapshot.getSnapped()) {
                    line.append("  ").append(snapped);
                }
                out.add(line.toString());
            }
        }
    }

    private void snapDelete(Options options) {
        options.allow("-snapname", "-force", "-noprompt", "-v", "-verbose", "-quiet");
        List<String> names = options.all("-snapname");
        if (names.isEmpty()) {
            throw SnapDriveError.usage("snap delete needs -snapname <system>:/vol/<volume>:<name>");
        }
        List<String[]> parsed = new ArrayList<String[]>();
        for (String name : names) {
            String[] full = State.parseSnapshotPath(name);
            if (full == null) {
                throw SnapDriveError.usage("bad snapshot name " + name + " (expected <system>:/vol/<volume>:<name>)");
            }
            parsed.add(full);
        }
        run(operations -> {
            for (String[] full : parsed) {
                operations.deleteSnapshot(full[0], full[1], full[2]);
            }
        });
    }

    // ------------------------------------------------------------------ snap restore

    private void snapRestore(Options options) {
        options.allow("-fs", "-hostvol", "-vg", "-lun", "-file", "-snapname", "-force", "-noprompt", "-v", "-verbose",
                "-quiet");
        options.requireValues("-fs", "-hostvol", "-vg", "-lun", "-file");
        String snapname = options.single("-snapname");
        if (snapname == null) {
            throw SnapDriveError.usage("snap restore needs -snapname");
        }
        run(operations -> {
            State state = operations.getState();
            List<FileSystem> fileSystems = new ArrayList<FileSystem>();
            for (String mountpoint : options.all("-fs")) {
                FileSystem fs = state.getFileSystem(mountpoint);
                if (fs == null) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                            "file system " + mountpoint + " is not managed by SnapDrive");
                }
                fileSystems.add(fs);
            }
            for (String hostVolume : options.all("-hostvol")) {
                FileSystem fs = state.getFileSystemByHostVolume(hostVolume);
                if (fs == null) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED,
                            "host volume " + hostVolume + " is not managed by SnapDrive");
                }
                fileSystems.add(fs);
            }
            for (String vg : options.all("-vg")) {
                List<FileSystem> members = state.getFileSystemsInVolumeGroup(vg);
                if (members.isEmpty()) {
                    throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED, "volume group " + vg + " is not managed by SnapDrive");
                }
                fileSystems.addAll(members);
            }
            List<Lun> luns = new ArrayList<Lun>();
            for (String path : options.all("-lun")) {
                Lun lun = state.getLun(path);
                if (lun == null) {
                    throw SnapDriveError.notFound(SnapDriveError.LUN_NOT_FOUND, "LUN " + path + " does not exist");
                }
                luns.add(lun);
            }
            List<String> files = options.all("-file");
            if (fileSystems.isEmpty() && luns.isEmpty() && files.isEmpty()) {
                throw SnapDriveError.usage("snap restore needs a file spec (-fs, -hostvol, -vg, -lun or -file)");
            }
            // check everything before changing anything
            List<Snapshot> fsSnapshots = new ArrayList<Snapshot>();
            for (FileSystem fs : fileSystems) {
                Snapshot snapshot = operations.findSnapshot(snapname, fs.getSystem(), fs.getVolume());
                operations.checkRestore(fs, snapshot);
                fsSnapshots.add(snapshot);
            }
            List<Snapshot> lunSnapshots = new ArrayList<Snapshot>();
            for (Lun lun : luns) {
                Snapshot snapshot = operations.findSnapshot(snapname, lun.getSystem(), lun.getVolume());
                operations.checkRestore(lun, snapshot);
                lunSnapshots.add(snapshot);
            }
            for (int i = 0; i < fileSystems.size(); i++) {
                operations.restoreFileSystem(fileSystems.get(i), fsSnapshots.get(i));
            }
            for (int i = 0; i < luns.size(); i++) {
                operations.restoreLun(luns.get(i), lunSnapshots.get(i));
            }
            if (!files.isEmpty()) {
                operations.restoreFiles(files, snapname);
            }
        });
    }

    // ------------------------------------------------------------------ snap connect

    private void snapConnect(Options options) {
        options.allow("-fs", "-lun", "-destfv", "-snapname", "-nopersist", "-autorename", "-reserve", "-noreserve",
                "-prefixfv", "-v", "-verbose", "-quiet");
        String snapname = options.single("-snapname");
        if (snapname == null || State.parseSnapshotPath(snapname) == null) {
            throw SnapDriveError.usage("snap connect needs -snapname <system>:/vol/<volume>:<name>");
        }
        String prefix = options.single("-prefixfv");
        if (prefix != null && !State.NAME.matcher(prefix).matches()) {
            throw SnapDriveError.usage("bad -prefixfv " + prefix);
        }
        List<String[]> fileSystems = options.pairs("-fs");
        List<String[]> luns = options.pairs("-lun");
        Map<String, String> cloneVolumes = new LinkedHashMap<String, String>();
        for (String[] pair : options.pairs("-destfv")) {
            if (State.parseVolumePath(pair[0]) == null || !State.NAME.matcher(pair[1]).matches()) {
                throw SnapDriveError.usage("bad -destfv " + pair[0] + " " + pair[1]);
            }
            cloneVolumes.put(pair[0], pair[1]);
        }
        if (fileSystems.isEmpty() && luns.isEmpty()) {
            throw SnapDriveError.usage("snap connect needs -fs or -lun");
        }
        run(operations -> {
            if (!fileSystems.isEmpty()) {
                operations.connectFileSystems(fileSystems, snapname, cloneVolumes, prefix, !options.has("-nopersist"));
            }
            if (!luns.isEmpty()) {
                operations.connectLuns(luns, snapname, prefix);
            }
        });
    }

    // ------------------------------------------------------------------ disconnects and deletes

    /**
     * snap disconnect, storage disconnect, storage delete: what is already gone is skipped.
     */
    private void release(Options options, Release release) {
        options.allow("-fs", "-hostvol", "-vg", "-lun", "-full", "-split", "-force", "-noprompt", "-v", "-verbose",
                "-quiet");
        options.requireValues(FILE_SPECS);
        if (!(options.has("-fs") || options.has("-hostvol") || options.has("-vg") || options.has("-lun"))) {
            throw SnapDriveError.usage("needs -fs, -hostvol, -vg or -lun");
        }
        if (options.has("-split") && release != Release.SNAP_DISCONNECT_SPLIT) {
            throw SnapDriveError.usage("-split goes with snap disconnect only");
        }
        run(operations -> {
            State state = operations.getState();
            List<FileSystem> fileSystems = new ArrayList<FileSystem>();
            for (String mountpoint : options.all("-fs")) {
                FileSystem fs = state.getFileSystem(mountpoint);
                if (fs != null && !fileSystems.contains(fs)) {
                    fileSystems.add(fs);
                }
            }
            for (String hostVolume : options.all("-hostvol")) {
                FileSystem fs = state.getFileSystemByHostVolume(hostVolume);
                if (fs != null && !fileSystems.contains(fs)) {
                    fileSystems.add(fs);
                }
            }
            for (String vg : options.all("-vg")) {
                for (FileSystem fs : state.getFileSystemsInVolumeGroup(vg)) {
                    if (!fileSystems.contains(fs)) {
                        fileSystems.add(fs);
                    }
                }
            }
            operations.releaseFileSystems(fileSystems, release);
            List<Lun> luns = new ArrayList<Lun>();
            for (String path : options.all("-lun")) {
                Lun lun = state.getLun(path);
                if (lun != null && !luns.contains(lun)) {
                    luns.add(lun);
                }
            }
            operations.releaseLuns(luns, release);
        });
    }

    /**
     * Runs work under the state lock on the loaded state, saves the state (also after a failure) and keeps the
     * work's messages for stdout.
     */
    private void run(java.util.function.Consumer<Operations> work) {
        Operations.withState(operations -> {
            try {
                work.accept(operations);
            } finally {
                out.addAll(operations.getMessages());
            }
            return null;
        });
    }
}
