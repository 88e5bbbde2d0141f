package com.soltevo.snapfile;

import static com.soltevo.snapfile.cli.SnapFileCli.run;
import static com.soltevo.snapfile.ManagedFileSystem.content;
import static com.soltevo.snapfile.ManagedFileSystem.snapdrive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1.DatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11;
import com.soltevo.snapfile.cli.SnapFileCli;
import com.soltevo.snapfile.cli.SnapFileCli.Run;
import com.soltevo.snapfile.model.ProtectedSnapPointGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.Holder;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import standin.snapdrive.Daemon;
import standin.snapdrive.StandinFiles;

/**
 * The dataset protection jobs as a user runs them, against the SnapDrive stand-in (command and daemon): datasets,
 * protect and unprotect, connects and restores from the secondary; then the rules they rest on.
 */
public class DatasetJobsTest {

    private static final String POLICY = "Back up";
    private static final String PRIMARY = ManagedFileSystem.STORAGE_SYSTEM;
    private static final String SECONDARY = PRIMARY + "-secondary";

    @Rule
    public final ManagedFileSystem fs = new ManagedFileSystem();

    /**
     * This uses fs, so it must stay declared after fs. Field initializers run in order, and an
     * earlier one would see null. Naming after the volume gives each test its own dataset.
     */
    private final String dataset = "ds-" + fs.volume;
    private boolean created;

    @BeforeClass
    public static void startSnapDriveDaemon() {
        Daemon.startIfNotRunning();
    }

    @After
    public void deleteDataset() {
        if (created) {
            SnapFileCli.run("dataset", "delete", "-dataset", dataset);
        }
    }

    private void create(final String policy) {
        run(0, "dataset", "create", "-dataset", dataset);
        // Set before the policy step, so the dataset is deleted even if setting the policy fails.
        created = true;
        if (policy != null) {
            run(0, "dataset", "set-protection-policy", "-dataset", dataset, "-protection-policy", policy);
        }
    }

    /** @return the key of a group of the files' snapshot, protected in the dataset (created with the policy) */
    private String protect(final String policy, final String... files) {
        create(policy);
        final List<String> args = new ArrayList<String>(Arrays.asList("snap", "create", "-snapname", "nightly", "-file"));
        args.addAll(Arrays.asList(files));
        final String key = run(0, args.toArray(new String[0])).artifact();
        // Protecting keeps the group's key, so the same artifact now stands for the protected
        // group.
        assertEquals(key, run(0, "snap", "protect", "-dataset", dataset, "-retention-class", "daily", "-artifact", key).artifact());
        return key;
    }

    /** @return the copy id that get-backup-locations prints for the node, or null */
    private static String copyId(final String key, final String node) {
        // The node is quoted as a literal because it may hold spaces. The trailing newline makes a
        // match cover the whole node name, not a prefix of a longer one.
        final Matcher matcher = Pattern.compile("Location: copy-id=(\\d+) node=" + Pattern.quote(node) + "\n")
                .matcher(run(0, "dataset", "get-backup-locations", "-artifact", key).out);
        return matcher.find() ? matcher.group(1) : null;
    }

    private String snapshot(final String system, final String snapname) {
        // For system s, a volume named v and snapname "nightly", this gives "s:/vol/v:nightly_0".
        return system + ":/vol/" + fs.volume + ":" + snapname + "_0";
    }

    private boolean snapshotExists(final String system, final String snapname) throws Exception {
        // The leading newline and trailing blank match the name as a whole listed entry, not as
        // part of a longer one.
        return snapdrive("snap", "list", "-snapname", snapshot(system, snapname)).contains("\n" + snapshot(system, snapname) + " ");
    }

    /** @return the dataset's members, as SnapDrive's dataset service lists them */
    private Set<String> members() {
        // Asks SnapDrive's dataset service directly rather than the CLI, so the members are
        // checked at the source.
        final SDDatasetV11 client = SnapFileCli.context().getBean("datasetClientV11", SDDatasetV11.class);
        final Holder<Integer> count = new Holder<Integer>();
        final Holder<String> tag = new Holder<String>();
        client.sdDatasetMemberIterStart(dataset, new Holder<SDMessage>(), count, tag);
        final Holder<ArrayOfDatasetMemberInfo> infos = new Holder<ArrayOfDatasetMemberInfo>();
        // Fetches all members in one call, asking for at least one when the count is 0. The
        // iteration is ended before the results are read.
        client.sdDatasetMemberIterNext(tag.value, Math.max(1, count.value), new Holder<SDMessage>(), infos);
        client.sdDatasetMemberIterEnd(tag.value);
        final Set<String> names = new HashSet<String>();
        for (final DatasetMemberInfo info : infos.value.getDatasetMemberInfo()) {
            for (final SDStorageResource resource : info.getDatasetAccessPoints().getSDStorageResource()) {
                // Resource names are compared with mount point paths from paths().
                names.add(resource.getResourceName());
            }
        }
        return names;
    }

    private static Set<String> paths(final ManagedFileSystem... fileSystems) {
        final Set<String> paths = new HashSet<String>();
        for (final ManagedFileSystem fileSystem : fileSystems) {
            paths.add(fileSystem.mountpoint().getPath());
        }
        return paths;
    }

    /** @return a connect mapping file of the managed file system to the destination */
    private File mapping(final File destination) throws Exception {
        final File mapping = fs.path("mapping.xml");
        FileUtils.writeStringToFile(mapping, "<connectMappings xmlns=\"http://www.soltevo.com/snapfile/api/connect/mapping\">"
                + "<mapping><source>" + fs.mountpoint() + "</source><destination>" + destination + "</destination></mapping>"
                + "</connectMappings>", StandardCharsets.UTF_8);
        return mapping;
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void aCreatedDatasetTakesTheStorageBehindTheFilesAsMembers() throws Exception {
        run(0, "dataset", "create", "-dataset", dataset, "-description", "orders", "-application", "db",
                "-application-server", "host1", "-application-version", "1.0");
        created = true;
        // A new dataset has no members until a sync names files.
        assertEquals(Collections.emptySet(), members());
        run(0, "dataset", "sync", "-dataset", dataset, "-file", fs.file("db/file1", "one"));
        // After the sync, the members are the mount point of the file's file system.
        assertEquals(paths(fs), members());
    }

    @Test
    public void aDatasetKeepsItsFirstProtectionPolicy() {
        final Run list = run(0, "dataset", "list-protection-policies");
        // The whole output must match: exactly these three policies, in this order.
        assertTrue(list.out, list.out.matches("(?s)Protection Policies:\\s+Back up\\s+Mirror\\s+Local backups only\\s*"));
        create("Mirror");
        // Setting the same policy again succeeds. Only a different policy is refused, with exit
        // status 1.
        run(0, "dataset", "set-protection-policy", "-dataset", dataset, "-protection-policy", "Mirror");
        final Run second = run(1, "dataset", "set-protection-policy", "-dataset", dataset, "-protection-policy", POLICY);
        assertTrue(second.err, second.err.contains("already has the protection policy Mirror"));
        assertTrue(run(0, "dataset", "get-protection-policy", "-dataset", dataset).out.contains("Protection Policy: Mirror\n"));
    }

    @Test
    public void conformanceFollowsTheMembersStorage() throws Exception {
        create(POLICY);
        run(0, "dataset", "sync", "-dataset", dataset, "-file", fs.file("file1", "one"));
        assertTrue(run(0, "dataset", "get-conformance", "-dataset", dataset).out.contains("Conformance: CONFORMANT"));
        new ProcessBuilder("/opt/snapdrive-standin/bin/snapdrive-layout", "remove", fs.mountpoint().getPath()).start().waitFor();
        assertTrue(run(0, "dataset", "get-conformance", "-dataset", dataset).out.contains("Conformance: NONCONFORMANT"));

        final Run unknown = run(1, "dataset", "get-conformance", "-dataset", dataset + "-unknown");
        assertTrue(unknown.err, unknown.err.contains("dataset " + dataset + "-unknown does not exist"));
    }

    @Test
    public void metadataSetIsMetadataGot() throws Exception {
        create(null);
        final File in = fs.path("in.properties");
        // The value of "note" holds a blank and an "=" to check they survive the round trip.
        // Comparing as Properties ignores order and formatting.
        FileUtils.writeStringToFile(in, "owner=alice\nnote=a b=c\n", StandardCharsets.UTF_8);
        run(0, "dataset", "set-metadata", "-dataset", dataset, "-input-file", in.getPath());
        final File out = fs.path("out.properties");
        run(0, "dataset", "get-metadata", "-dataset", dataset, "-output-file", out.getPath());
        final Properties expected = new Properties();
        final Properties got = new Properties();
        try (InputStream a = new FileInputStream(in); InputStream b = new FileInputStream(out)) {
            expected.load(a);
            got.load(b);
        }
        assertEquals(expected, got);
    }

    @Test
    public void protectingAGroupMakesItABackupOnThePrimaryAndTheSecondary() throws Exception {
        final String key = protect(POLICY, fs.file("file1", "one"));
        final Run show = run(0, "snap", "show", "-artifact", key);
        assertTrue(show.out, show.out.matches("(?s).*Dataset:\\s+" + dataset + "\\s+Backup Version:\\s+\\d+.*"));
        // A protected group has a copy on the primary node and one on the backup node.
        assertTrue(copyId(key, "Primary data") != null && copyId(key, "Backup") != null);
        assertTrue(snapshotExists(SECONDARY, "nightly"));
    }

    @Test
    public void appendingToAProtectedGroupProtectsTheNewSnapshots() throws Exception {
        final String file = fs.file("file1", "one");
        final String key = protect(POLICY, file);
        fs.file("file1", "two");
        final String second = run(0, "snap", "create", "-snapname", "second", "-file", file).artifact();
        assertEquals(key, run(0, "snap", "append", "-src-artifact", second, "-dest-artifact", key).artifact());
        assertTrue(run(0, "snap", "show", "-artifact", key).out.contains(snapshot(PRIMARY, "second")));
        assertTrue(snapshotExists(SECONDARY, "second"));
        // The transfer of the appended snapshot must be complete.
        assertTrue(run(0, "dataset", "get-transfer-status", "-artifact", key).out.contains("Transfer Status: COMPLETED"));
    }

    @Test
    public void aBackupReportsItsTransferLocationsAndTakesARetentionClass() throws Exception {
        final String key = protect(POLICY, fs.file("file1", "one"));
        assertTrue(run(0, "dataset", "get-transfer-status", "-artifact", key).out.contains("Transfer Status: COMPLETED"));
        final Run locations = run(0, "dataset", "get-backup-locations", "-artifact", key);
        assertTrue(locations.out, locations.out.matches("(?s).*Location: copy-id=\\d+ node=Primary data\n"
                + "Location: copy-id=\\d+ node=Backup\n.*"));
        run(0, "dataset", "set-retention-class", "-artifact", key, "-retention-class", "weekly");
        final List<String> records = Files.readAllLines(new File(StandinFiles.stateDir(), "datasets/datasets").toPath());
        assertTrue(records.toString(), records.stream()
                .anyMatch(record -> record.startsWith("backup =" + dataset + " ") && record.contains(" =WEEKLY ")));
    }

    @Test
    public void aConnectionFromTheSecondaryHoldsTheProtectedContent() throws Exception {
        final String file = fs.file("db/file1", "protected");
        final String key = protect(POLICY, file);
        // The file changes after protection, so the clone's content can only come from the backup.
        fs.file("db/file1", "changed");
        final File destination = fs.path("clone");
        final String connection = run(0, "connection", "create-secondary", "-artifact", key, "-file", file,
                "-mapping", mapping(destination).getPath()).artifact();
        assertEquals("protected", content(destination + "/db/file1"));
        final Run show = run(0, "connection", "show", "-artifact", connection);
        assertTrue(show.out, show.out.matches("(?s)Connection:\\s+Backup copy id:\\s+" + copyId(key, "Backup") + "\n.*"));
        run(0, "connection", "delete", "-artifact", connection);
        assertFalse(destination.exists());
    }

    @Test
    public void aRestoreFromTheSecondaryBringsBackTheProtectedContent() throws Exception {
        final String file1 = fs.file("file1", "one");
        final String file2 = fs.file("file2", "two");
        final String key = protect(POLICY, file1, file2);
        fs.file("file1", "one changed");
        fs.file("file2", "two changed");
        // -plan only reports how the files would be restored. The files keep their changed
        // content.
        final Run plan = run(0, "snap", "restore-secondary", "-artifact", key, "-file", file1, file2, "-plan");
        assertTrue(plan.out, plan.out.contains("restored via file system restore"));
        assertEquals("one changed", content(file1));

        // Both files come back, not just the first one named.
        run(0, "snap", "restore-secondary", "-artifact", key, "-file", file1, file2, "-copy-id", copyId(key, "Backup"));
        assertEquals("one", content(file1));
        assertEquals("two", content(file2));
    }

    @Test
    public void unprotectDeletesACopyOrAScopeAndNeedsExactlyOneOfThem() throws Exception {
        final String key = protect(POLICY, fs.file("file1", "one"));
        // Giving both -copy-id and -scope, or neither, exits with 1 and the same message.
        for (final String[] both : new String[][] { { "-copy-id", "1", "-scope", "all" }, {} }) {
            final List<String> args = new ArrayList<String>(Arrays.asList("snap", "unprotect", "-artifact", key));
            args.addAll(Arrays.asList(both));
            final Run refused = run(1, args.toArray(new String[0]));
            assertTrue(refused.err, refused.err.contains("You must specify either -copy-id or -scope (not both)"));
        }
        run(0, "snap", "unprotect", "-artifact", key, "-copy-id", copyId(key, "Backup"));
        // Dropping the backup copy removes its location and its snapshot on the secondary.
        assertEquals(null, copyId(key, "Backup"));
        assertFalse(snapshotExists(SECONDARY, "nightly"));

        run(0, "snap", "unprotect", "-artifact", key, "-scope", "all");
        // Scope "all" also removes the group's artifact and its primary snapshot.
        assertFalse(new File("artifacts", key + ".xml").exists());
        assertFalse(snapshotExists(PRIMARY, "nightly"));
    }

    @Test
    public void aGroupThatIsNotProtectedIsRefusedByTheProtectionJobs() throws Exception {
        final String file = fs.file("file1", "one");
        final String key = run(0, "snap", "create", "-snapname", "plain", "-file", file).artifact();
        for (final String[] args : new String[][] { { "snap", "unprotect", "-artifact", key, "-scope", "all" },
                { "dataset", "get-transfer-status", "-artifact", key },
                { "connection", "create-secondary", "-artifact", key, "-file", file },
                { "snap", "restore-secondary", "-artifact", key, "-file", file } }) {
            final Run refused = run(1, args);
            // A plain group is refused with a cast error naming ProtectedSnapPointGroup. The
            // artifact stays, so no job partly ran.
            assertTrue(refused.toString(), refused.err.contains("cannot be cast to class " + ProtectedSnapPointGroup.class.getName()));
        }
        assertTrue(new File("artifacts", key + ".xml").exists());
    }

    @Test
    public void deletingADatasetDeletesItsSecondaryCopiesAndKeepsThePrimarySnapshots() throws Exception {
        final String key = protect(POLICY, fs.file("file1", "one"));
        run(0, "dataset", "delete", "-dataset", dataset);
        // Already deleted, so @After must not delete it again.
        created = false;
        final Run gone = run(1, "dataset", "get-backup-locations", "-artifact", key);
        assertTrue(gone.err, gone.err.contains("dataset " + dataset + " does not exist"));
        assertFalse(snapshotExists(SECONDARY, "nightly"));
        assertTrue(snapshotExists(PRIMARY, "nightly"));
    }

    // ------------------------------------------------------------------ the rules

    @Test
    public void theSecondaryCopyIsTheOneGivenOrElseTheRemoteOne() throws Exception {
        final String file = fs.file("file1", "one");
        final String key = protect("Local backups only", file);
        // With "Local backups only" there is no remote copy, so an omitted -copy-id is refused.
        // Naming the primary copy works.
        final Run none = run(1, "connection", "create-secondary", "-artifact", key, "-file", file);
        assertTrue(none.toString(), none.err.contains("No secondary copy of backup version"));

        final String local = copyId(key, "Primary data");
        final File destination = fs.path("clone");
        final String connection = run(0, "connection", "create-secondary", "-artifact", key, "-file", file,
                "-copy-id", local, "-mapping", mapping(destination).getPath()).artifact();
        assertEquals("one", content(destination + "/file1"));
        final Run show = run(0, "connection", "show", "-artifact", connection);
        assertTrue(show.out, show.out.matches("(?s)Connection:\\s+Backup copy id:\\s+" + local + "\n.*"));
        run(0, "connection", "delete", "-artifact", connection);
    }

    @Test
    public void syncAddsLiveStorageAndRemovesOnlyMembersThatAreGone() throws Throwable {
        create(null);
        final String file = fs.file("file1", "one");
        final ManagedFileSystem other = new ManagedFileSystem();
        // This second file system is not a @Rule, so it is set up and torn down by hand.
        other.before();
        try {
            run(0, "dataset", "sync", "-dataset", dataset, "-file", file, other.file("file2", "two"));
            assertEquals(paths(fs, other), members());
            // A member whose storage still exists stays even when sync no longer names it.
            run(0, "dataset", "sync", "-dataset", dataset, "-file", file);
            assertEquals(paths(fs, other), members());
        } finally {
            other.after();
        }
        // Once the other file system is torn down, sync drops its member.
        run(0, "dataset", "sync", "-dataset", dataset, "-file", file);
        assertEquals(paths(fs), members());
    }

    @Test
    public void aDeleteScopeDeletesOnlyItsCopies() throws Exception {
        final String file = fs.file("file1", "one");
        final String key = protect(POLICY, file);
        run(0, "snap", "unprotect", "-artifact", key, "-scope", "primary");
        assertEquals(null, copyId(key, "Primary data"));
        assertFalse(snapshotExists(PRIMARY, "nightly"));
        fs.file("file1", "changed");
        // With the primary copy gone, a restore with no -copy-id comes from the secondary.
        run(0, "snap", "restore-secondary", "-artifact", key, "-file", file);
        assertEquals("one", content(file));

        run(0, "snap", "unprotect", "-artifact", key, "-scope", "secondary");
        assertFalse(snapshotExists(SECONDARY, "nightly"));
        final Run gone = run(1, "dataset", "get-backup-locations", "-artifact", key);
        assertTrue(gone.err, gone.err.contains("does not exist"));
        // With every copy gone, the dataset reports nothing, but the group's artifact remains.
        assertTrue(new File("artifacts", key + ".xml").exists());
    }
}
