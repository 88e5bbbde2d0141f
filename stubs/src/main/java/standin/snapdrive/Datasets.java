/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the datasets that its daemon's dataset
 * service keeps (members, metadata, protection policy, backup versions and their copies), and the protection
 * policies of the stand-in's configuration.
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapdrive.dataset.v_1.TransferStatus;

/**
 * The dataset state, loaded from and saved to {@code <state>/datasets/datasets} while holding {@link StateLock}
 * (with the storage state: see {@link DatasetOperations}). One record a line, text fields percent-encoded behind
 * {@code =} ({@code -} is null):
 * <pre>
 * next &lt;next backup version&gt; &lt;next copy id&gt;
 * dataset &lt;name&gt; &lt;description&gt; &lt;application&gt; &lt;application server&gt; &lt;application version&gt; &lt;policy&gt;
 * member &lt;dataset&gt; &lt;resource type&gt; &lt;resource name&gt;
 * meta &lt;dataset&gt; &lt;field&gt; &lt;value&gt;
 * backup &lt;dataset&gt; &lt;version&gt; &lt;created&gt; &lt;ended&gt; &lt;local&gt; &lt;retention&gt; &lt;duration&gt; &lt;transfer&gt; &lt;description&gt;
 * bsnap &lt;dataset&gt; &lt;version&gt; &lt;system&gt; &lt;volume&gt; &lt;snapshot&gt;
 * copy &lt;dataset&gt; &lt;version&gt; &lt;copy id&gt; local|remote &lt;node&gt; &lt;secondary system template&gt;
 * csnap &lt;dataset&gt; &lt;version&gt; &lt;copy id&gt; &lt;system&gt; &lt;volume&gt; &lt;snapshot&gt; &lt;copy's system&gt; &lt;volume&gt; &lt;snapshot&gt;
 * </pre>
 * The protection policies are read from {@code <state>/protection-policies} (see {@link #policies()}).
 */
final class Datasets {

    /** The node of a dataset's primary data: the node of every local copy. */
    static final String PRIMARY_NODE = "Primary data";
    /** The secondary storage system when a policy names none; {@value #PRIMARY_PLACEHOLDER} is the primary's name. */
    static final String DEFAULT_SECONDARY_SYSTEM = "{primary}-secondary";
    static final String PRIMARY_PLACEHOLDER = "{primary}";
    static final String POLICIES_FILE = "protection-policies";

    /** A protection policy of the configuration. */
    static final class Policy {
        final String name;
        final boolean modifiable;
        final String secondaryNode;
        final String secondarySystem;

        Policy(String name, boolean modifiable, String secondaryNode, String secondarySystem) {
            this.name = name;
            this.modifiable = modifiable;
            this.secondaryNode = secondaryNode;
            this.secondarySystem = secondarySystem;
        }
    }

    /** A dataset member: a storage resource as the caller named it. */
    static final class Member {
        final String type;
        final String name;

        Member(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /** A snapshot named by storage system, volume and name. */
    static final class SnapshotRef {
        final String system;
        final String volume;
        final String name;

        SnapshotRef(String system, String volume, String name) {
            this.system = system;
            this.volume = volume;
            this.name = name;
        }

        String key() {
            return State.snapshotKey(system, volume, name);
        }

        @Override
        public String toString() {
            return key();
        }
    }

    /** A copy of a backup version: the local one (the primary snapshots) or one on a secondary storage system. */
    static final class Copy {
        final int id;
        final boolean local;
        final String node;
        /** The template of the secondary storage system's name, null for the local copy. */
        final String systemTemplate;
        /** The primary snapshot's key to its copy on the secondary system (remote copies only). */
        final Map<String, SnapshotRef> transferred = new LinkedHashMap<String, SnapshotRef>();

        Copy(int id, boolean local, String node, String systemTemplate) {
            this.id = id;
            this.local = local;
            this.node = node;
            this.systemTemplate = systemTemplate;
        }

        String systemFor(String primary) {
            return systemTemplate.replace(PRIMARY_PLACEHOLDER, primary);
        }
    }

    /** A backup version of a dataset. */
    static final class Backup {
        final int version;
        long created;
        boolean ended;
        boolean localBackup = true;
        RetentionType retention;
        Long retentionDuration;
        TransferStatus transfer = TransferStatus.NOT_STARTED;
        String description;
        final List<SnapshotRef> snapshots = new ArrayList<SnapshotRef>();
        final List<Copy> copies = new ArrayList<Copy>();

        Backup(int version) {
            this.version = version;
        }

        Copy copy(int id) {
            for (Copy copy : copies) {
                if (copy.id == id) {
                    return copy;
                }
            }
            return null;
        }

        Copy localCopy() {
            for (Copy copy : copies) {
                if (copy.local) {
                    return copy;
                }
            }
            return null;
        }

        Copy remoteCopy() {
            for (Copy copy : copies) {
                if (!copy.local) {
                    return copy;
                }
            }
            return null;
        }
    }

    /** A dataset. */
    static final class Dataset {
        final String name;
        String description;
        String applicationName;
        String applicationServerName;
        String applicationVersion;
        String policy;
        final List<Member> members = new ArrayList<Member>();
        final Map<String, String> metadata = new LinkedHashMap<String, String>();
        final Map<Integer, Backup> backups = new TreeMap<Integer, Backup>();

        Dataset(String name) {
            this.name = name;
        }
    }

    int nextVersion = 1;
    int nextCopyId = 1;
    final Map<String, Dataset> datasets = new TreeMap<String, Dataset>();

    private Datasets() {
    }

    static File file() {
        return new File(new File(StandinFiles.stateDir(), "datasets"), "datasets");
    }

    static File policiesFile() {
        return new File(StandinFiles.stateDir(), POLICIES_FILE);
    }

    // ------------------------------------------------------------------ policies

    /**
     * Reads the protection policies of the configuration, {@code <state>/protection-policies}: one a line,
     * {@code <name>|<modifiable: yes or no>|<secondary node>|<secondary storage system>} ({@code #} starts a comment
     * line). A policy with a secondary node gives each backup a copy on a secondary storage system: the last field
     * names it, {@value #PRIMARY_PLACEHOLDER} standing for the primary storage system (empty:
     * {@value #DEFAULT_SECONDARY_SYSTEM}). No file, no policies.
     */
    static List<Policy> policies() {
        List<Policy> result = new ArrayList<Policy>();
        File file = policiesFile();
        if (!file.isFile()) {
            return result;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "cannot read " + file + ": " + e.getMessage(), e);
        }
        int number = 0;
        for (String line : lines) {
            number++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String modifiable = f.length > 1 ? f[1].trim() : "";
            if (f.length != 4 || f[0].trim().isEmpty() || !(modifiable.equals("yes") || modifiable.equals("no"))) {
                throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE, file + " line " + number
                        + ": expected <name>|<modifiable: yes or no>|<secondary node>|<secondary storage system>");
            }
            String node = f[2].trim();
            String system = f[3].trim();
            result.add(new Policy(f[0].trim(), modifiable.equals("yes"), node.isEmpty() ? null : node,
                    system.isEmpty() ? DEFAULT_SECONDARY_SYSTEM : system));
        }
        return result;
    }

    static Policy policy(String name) {
        for (Policy policy : policies()) {
            if (policy.name.equals(name)) {
                return policy;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ load / save

    /**
     * Reads the datasets (the caller holds {@link StateLock}).
     */
    static Datasets load() {
        Datasets data = new Datasets();
        File file = file();
        if (!file.isFile()) {
            return data;
        }
        try {
            int number = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                number++;
                String[] f = line.trim().split("\\s+");
                if (line.trim().isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                try {
                    data.parse(f);
                } catch (RuntimeException e) {
                    throw new IOException(file + " line " + number + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "cannot read the datasets: " + e.getMessage(), e);
        }
        return data;
    }

    private void parse(String[] f) {
        switch (f[0]) {
            case "next":
                nextVersion = Integer.parseInt(f[1]);
                nextCopyId = Integer.parseInt(f[2]);
                break;
            case "dataset": {
                Dataset d = new Dataset(decode(f[1]));
                d.description = decode(f[2]);
                d.applicationName = decode(f[3]);
                d.applicationServerName = decode(f[4]);
                d.applicationVersion = decode(f[5]);
                d.policy = decode(f[6]);
                datasets.put(d.name, d);
                break;
            }
            case "member":
                dataset(f[1]).members.add(new Member(decode(f[2]), decode(f[3])));
                break;
            case "meta":
                dataset(f[1]).metadata.put(decode(f[2]), decode(f[3]));
                break;
            case "backup": {
                Backup b = new Backup(Integer.parseInt(f[2]));
                b.created = Long.parseLong(f[3]);
                b.ended = "yes".equals(f[4]);
                b.localBackup = "yes".equals(f[5]);
                String retention = decode(f[6]);
                b.retention = retention == null ? null : RetentionType.valueOf(retention);
                String duration = decode(f[7]);
                b.retentionDuration = duration == null ? null : Long.valueOf(duration);
                b.transfer = TransferStatus.valueOf(decode(f[8]));
                b.description = decode(f[9]);
                dataset(f[1]).backups.put(b.version, b);
                break;
            }
            case "bsnap":
                backup(f[1], f[2]).snapshots.add(new SnapshotRef(decode(f[3]), decode(f[4]), decode(f[5])));
                break;
            case "copy":
                backup(f[1], f[2]).copies.add(new Copy(Integer.parseInt(f[3]), "local".equals(f[4]), decode(f[5]),
                        decode(f[6])));
                break;
            case "csnap": {
                Copy copy = backup(f[1], f[2]).copy(Integer.parseInt(f[3]));
                if (copy == null) {
                    throw new IllegalArgumentException("no copy record before csnap");
                }
                SnapshotRef primary = new SnapshotRef(decode(f[4]), decode(f[5]), decode(f[6]));
                copy.transferred.put(primary.key(), new SnapshotRef(decode(f[7]), decode(f[8]), decode(f[9])));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private Dataset dataset(String field) {
        Dataset d = datasets.get(decode(field));
        if (d == null) {
            throw new IllegalArgumentException("no dataset record before this line");
        }
        return d;
    }

    private Backup backup(String dataset, String version) {
        Backup b = dataset(dataset).backups.get(Integer.valueOf(version));
        if (b == null) {
            throw new IllegalArgumentException("no backup record before this line");
        }
        return b;
    }

    /**
     * Writes the datasets (the caller holds {@link StateLock}).
     */
    void save() {
        List<String> lines = new ArrayList<String>();
        lines.add("# SnapDrive stand-in datasets: change them only under the state lock");
        lines.add("next " + nextVersion + " " + nextCopyId);
        for (Dataset d : datasets.values()) {
            String name = encode(d.name);
            lines.add(String.join(" ", "dataset", name, encode(d.description), encode(d.applicationName),
                    encode(d.applicationServerName), encode(d.applicationVersion), encode(d.policy)));
            for (Member m : d.members) {
                lines.add(String.join(" ", "member", name, encode(m.type), encode(m.name)));
            }
            for (Map.Entry<String, String> meta : d.metadata.entrySet()) {
                lines.add(String.join(" ", "meta", name, encode(meta.getKey()), encode(meta.getValue())));
            }
            for (Backup b : d.backups.values()) {
                String key = name + " " + b.version;
                lines.add(String.join(" ", "backup", key, Long.toString(b.created), b.ended ? "yes" : "no",
                        b.localBackup ? "yes" : "no", encode(b.retention == null ? null : b.retention.name()),
                        encode(b.retentionDuration == null ? null : b.retentionDuration.toString()),
                        encode(b.transfer.name()), encode(b.description)));
                for (SnapshotRef s : b.snapshots) {
                    lines.add(String.join(" ", "bsnap", key, encode(s.system), encode(s.volume), encode(s.name)));
                }
                for (Copy c : b.copies) {
                    lines.add(String.join(" ", "copy", key, Integer.toString(c.id), c.local ? "local" : "remote",
                            encode(c.node), encode(c.systemTemplate)));
                }
                for (Copy c : b.copies) {
                    for (SnapshotRef primary : b.snapshots) {
                        SnapshotRef copied = c.transferred.get(primary.key());
                        if (copied != null) {
                            lines.add(String.join(" ", "csnap", key, Integer.toString(c.id), encode(primary.system),
                                    encode(primary.volume), encode(primary.name), encode(copied.system),
                                    encode(copied.volume), encode(copied.name)));
                        }
                    }
                }
            }
        }
        File file = file();
        try {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File temp = new File(dir, file.getName() + ".tmp");
            Files.write(temp.toPath(), lines, StandardCharsets.UTF_8);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "cannot write the datasets: " + e.getMessage(), e);
        }
    }

    static String encode(String value) {
        return value == null ? "-" : "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String decode(String field) {
        if ("-".equals(field)) {
            return null;
        }
        if (!field.startsWith("=")) {
            throw new IllegalArgumentException("bad field " + field);
        }
        return URLDecoder.decode(field.substring(1), StandardCharsets.UTF_8);
    }
}
