/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the tester's tool `snapdrive-layout`,
 * which names the host file systems (e.g. tmpfs mounts) that the stand-in manages and the LUNs they stand on.
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import standin.snapdrive.State.FileSystem;
import standin.snapdrive.State.Lun;
import standin.snapdrive.State.Snapshot;
import standin.snapdrive.State.Volume;

/**
 * <pre>
 * snapdrive-layout add &lt;mountpoint&gt; &lt;storage-system&gt; &lt;volume&gt; &lt;lun&gt; [-dev &lt;device&gt;] [-fstype &lt;type&gt;] [-vg &lt;vg&gt; [-lv &lt;lv&gt;]] [-nopersist]
 * snapdrive-layout remove &lt;mountpoint&gt;
 * snapdrive-layout list
 * </pre>
 * {@code add} registers an existing directory (normally a mount point) as a file system on the LUN, creating the
 * storage system, volume and LUN in the state when missing. {@code remove} forgets a file system without touching
 * its mount, and drops what it leaves unused: its LUN (with kept content), then the volumes of its storage system
 * that hold no LUN and have no clone (with their snapshots), then the storage system when it has no volume left.
 */
public final class LayoutTool {

    private static final String USAGE = "usage: snapdrive-layout add <mountpoint> <storage-system> <volume> <lun>"
            + " [-dev <device>] [-fstype <type>] [-vg <vg> [-lv <lv>]] [-nopersist]\n"
            + "       snapdrive-layout remove <mountpoint>\n"
            + "       snapdrive-layout list";

    private LayoutTool() {
    }

    public static void main(String[] args) {
        try {
            String command = args.length > 0 ? args[0] : "";
            switch (command) {
                case "add":
                    add(args);
                    break;
                case "remove":
                    if (args.length != 2) {
                        throw new IllegalArgumentException(USAGE);
                    }
                    remove(args[1]);
                    break;
                case "list":
                    list();
                    break;
                default:
                    throw new IllegalArgumentException(USAGE);
            }
        } catch (IllegalArgumentException | SnapDriveError e) {
            System.err.println("snapdrive-layout: " + e.getMessage());
            System.exit(2);
        }
        System.exit(0);
    }

    private static void add(String[] args) {
        if (args.length < 5) {
            throw new IllegalArgumentException(USAGE);
        }
        String device = null;
        String fstype = null;
        String vg = null;
        String lv = null;
        boolean persistent = true;
        for (int i = 5; i < args.length; i++) {
            String option = args[i];
            if (option.equals("-nopersist")) {
                persistent = false;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException(USAGE);
            }
            String value = args[++i];
            switch (option) {
                case "-dev":
                    device = value;
                    break;
                case "-fstype":
                    fstype = value;
                    break;
                case "-vg":
                    vg = value;
                    break;
                case "-lv":
                    lv = value;
                    break;
                default:
                    throw new IllegalArgumentException(USAGE);
            }
        }
        File mountpoint;
        try {
            mountpoint = new File(args[1]).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot resolve " + args[1] + ": " + e.getMessage());
        }
        if (!mountpoint.isDirectory()) {
            throw new IllegalArgumentException(mountpoint + " is not a directory");
        }
        if (fstype == null) {
            try {
                fstype = Files.getFileStore(mountpoint.toPath()).type();
            } catch (IOException e) {
                fstype = "unknown";
            }
        }
        if (device != null && !device.startsWith("/dev/")) {
            throw new IllegalArgumentException("the device must be a path under /dev: " + device);
        }
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            String path = State.normalizeMountpoint(mountpoint.getPath());
            if (state.getFileSystem(path) != null) {
                throw new IllegalArgumentException(path + " is in the layout already");
            }
            String lunPath = State.stripSlash(args[4]);
            Lun lun = state.getLun(args[2], args[3], lunPath);
            if (lun != null) {
                for (FileSystem other : state.getFileSystemsOn(lun)) {
                    if (vg == null || other.getVg() == null || !vg.equals(other.getVg())) {
                        throw new IllegalArgumentException("LUN " + lun.getAbsolutePath() + " holds file system "
                                + other.getMountpoint() + " already");
                    }
                }
                if (device != null && lun.getDevice() != null && !device.equals(lun.getDevice())) {
                    throw new IllegalArgumentException("LUN " + lun.getAbsolutePath() + " is on " + lun.getDevice());
                }
            }
            if (device != null) {
                Lun holder = state.getLunByDevice(device);
                if (holder != null && holder != lun) {
                    throw new IllegalArgumentException(device + " is LUN " + holder.getAbsolutePath() + " already");
                }
            }
            if (lun == null) {
                lun = state.addLun(args[2], args[3], lunPath);
                lun.size = HostFs.totalSpace(mountpoint);
            }
            if (lun.device == null && device != null) {
                lun.device = device;
            }
            new Operations(state).map(lun);
            FileSystem fs = state.addFileSystem(path, lun, fstype, vg, lv, persistent);
            state.save();
            System.out.println(fs.getMountpoint() + " " + lun.getAbsolutePath() + " " + lun.getDevice() + " " + fs.getFstype()
                    + (fs.getVg() == null ? "" : " " + fs.getHostVolume()));
        }
    }

    private static void remove(String mountpoint) {
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            FileSystem fs = state.getFileSystem(new File(mountpoint).getAbsolutePath());
            if (fs == null) {
                throw new IllegalArgumentException(mountpoint + " is not in the layout");
            }
            state.removeFileSystem(fs);
            Lun lun = state.getLun(fs.getSystem(), fs.getVolume(), fs.getLun());
            if (lun != null && state.getFileSystemsOn(lun).isEmpty()) {
                HostFs.delete(State.lunDataDir(lun.getSystem(), lun.getVolume(), lun.getPath(), null));
                for (String name : listOrEmpty(State.volumeDataDir(lun.getSystem(), lun.getVolume()))) {
                    if (name.startsWith(State.unitKey(lun.getPath(), null) + "@")) {
                        HostFs.delete(new File(State.volumeDataDir(lun.getSystem(), lun.getVolume()), name));
                    }
                }
                if (lun.getDevice() != null) {
                    HostFs.removeDeviceNode(lun.getDevice());
                }
                state.removeLun(lun);
            }
            for (Volume volume : state.getVolumes()) {
                if (volume.getSystem().equals(fs.getSystem()) && state.getLuns(volume.getSystem(), volume.getName()).isEmpty()
                        && !hasClones(state, volume)) {
                    for (Snapshot snapshot : state.getSnapshots(volume.getSystem(), volume.getName())) {
                        state.removeSnapshot(snapshot);
                        HostFs.delete(State.snapshotDir(snapshot));
                    }
                    state.removeVolume(volume);
                    HostFs.delete(State.volumeDataDir(volume.getSystem(), volume.getName()));
                    HostFs.delete(new File(StandinFiles.stateDir(), "snapshots/" + volume.getSystem() + "/" + volume.getName()));
                }
            }
            boolean used = false;
            for (Volume v : state.getVolumes()) {
                used |= v.getSystem().equals(fs.getSystem());
            }
            if (!used) {
                state.removeStorageSystem(fs.getSystem());
                HostFs.delete(new File(StandinFiles.stateDir(), "snapshots/" + fs.getSystem()));
                HostFs.delete(new File(StandinFiles.stateDir(), "lundata/" + fs.getSystem()));
            }
            state.save();
        }
    }

    private static List<String> listOrEmpty(File dir) {
        String[] names = dir.list();
        return names == null ? List.of() : List.of(names);
    }

    private static boolean hasClones(State state, Volume volume) {
        for (Volume v : state.getVolumes()) {
            if (v.getSystem().equals(volume.getSystem()) && volume.getName().equals(v.getParentVolume())) {
                return true;
            }
        }
        return false;
    }

    private static void list() {
        try (StateLock lock = StateLock.acquire()) {
            State state = State.load();
            for (FileSystem fs : state.getFileSystems()) {
                Lun lun = state.getLun(fs.getSystem(), fs.getVolume(), fs.getLun());
                System.out.println(fs.getMountpoint() + " " + fs.getSystem() + " " + fs.getVolume() + " " + fs.getLun() + " "
                        + (lun == null || lun.getDevice() == null ? "-" : lun.getDevice()) + " " + fs.getFstype()
                        + (fs.getVg() == null ? "" : " vg=" + fs.getVg() + " lv=" + fs.getLv())
                        + (fs.isPersistent() ? "" : " nopersist"));
            }
        }
    }
}
