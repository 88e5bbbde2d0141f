package com.soltevo.snapfile;

import static com.soltevo.snapfile.cli.SnapFileCli.run;
import static com.soltevo.snapfile.ManagedFileSystem.content;
import static com.soltevo.snapfile.ManagedFileSystem.snapdrive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.snapfile.cli.SnapFileCli;
import com.soltevo.snapfile.cli.SnapFileCli.Run;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

/**
 * The primary-storage jobs as a user runs them, against the SnapDrive stand-in: discover, snapshot groups,
 * connections.
 */
public class PrimaryStorageJobsTest {

    @Rule
    public final ManagedFileSystem fs = new ManagedFileSystem();

    /**
     * For example "toaster:/vol/v1a2b3c4d:nightly_0": storage system, volume path, snapshot name
     * with "_0" appended.
     */
    private String snapshotName(final String snapname) {
        return ManagedFileSystem.STORAGE_SYSTEM + ":/vol/" + fs.volume + ":" + snapname + "_0";
    }

    @Test
    public void discoverPrintsTheStorageTreeOfAFile() throws Exception {
        final String file = fs.file("db/data1", "one");
        final Run run = run(0, "discover", "-file", file);
        // (?s) lets .* cross lines. The tree must print from host file down to the storage system,
        // in this order.
        assertTrue(run.out, run.out.matches("(?s).*data1 \\(host file\\).*" + fs.mountpoint() + " \\(file system\\).*"
                + "/lun0 \\(LUN\\).*/vol/" + fs.volume + " \\(volume\\).*toaster \\(storage system\\).*"));
    }

    @Test
    public void snapCreateSnapshotsTheVolumeAndSavesAGroup() throws Exception {
        final String file = fs.file("db/data1", "one");
        final String key = run(0, "snap", "create", "-snapname", "nightly", "-description", "before upgrade", "-file", file).artifact();
        // The artifacts directory is relative to the working directory, where the CLI keeps its
        // groups.
        assertTrue(new File("artifacts", key + ".xml").isFile());
        assertTrue(snapdrive("snap", "list", "-snapname", snapshotName("nightly")).contains(snapshotName("nightly")));
    }

    @Test
    public void snapShowPrintsDescriptionSnapshotsAndComponents() throws Exception {
        final String key = run(0, "snap", "create", "-snapname", "nightly", "-description", "before upgrade",
                "-file", fs.file("db/data1", "one")).artifact();
        final Run run = run(0, "snap", "show", "-artifact", key);
        assertTrue(run.out, run.out.matches("(?s)Description:\\s+before upgrade.*Snapshots:\\s+" + Pattern.quote(snapshotName("nightly"))
                + ".*data1 \\(host file\\).*"));
    }

    @Test
    public void snapAppendMovesTheSnapPointsIntoTheDestinationGroup() throws Exception {
        final String first = run(0, "snap", "create", "-snapname", "first", "-file", fs.file("a", "a")).artifact();
        final String second = run(0, "snap", "create", "-snapname", "second", "-file", fs.file("b", "b")).artifact();
        // Append answers with the destination key and removes the source group's artifact.
        assertEquals(first, run(0, "snap", "append", "-src-artifact", second, "-dest-artifact", first).artifact());
        assertFalse(new File("artifacts", second + ".xml").exists());
        final Run show = run(0, "snap", "show", "-artifact", first);
        assertTrue(show.out, show.out.contains(snapshotName("first")) && show.out.contains(snapshotName("second")));
    }

    @Test
    public void snapDeleteRemovesTheSnapshotsAndTheArtifact() throws Exception {
        final String key = run(0, "snap", "create", "-snapname", "nightly", "-file", fs.file("a", "a")).artifact();
        run(0, "snap", "delete", "-artifact", key);
        assertFalse(new File("artifacts", key + ".xml").exists());
        assertFalse(snapdrive("snap", "list", "-snapname", snapshotName("nightly")).contains(snapshotName("nightly")));
    }

    @Test
    public void connectionCreateShowAndDelete() throws Exception {
        final String file = fs.file("db/data1", "at snapshot time");
        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        // Changed after the snapshot, so the destination's content shows it came from the snapshot
        // and not from the live file.
        fs.file("db/data1", "changed later");

        final Run connect = run(0, "connection", "create-primary", "-artifact", group, "-file", file);
        // The command prints one "mountpoint => destination" line per connected file system. The
        // group captures the destination path.
        final Matcher mapping = Pattern.compile(Pattern.quote(fs.mountpoint().getPath()) + " => (\\S+)").matcher(connect.out);
        assertTrue(connect.out, mapping.find());
        final String destination = mapping.group(1);
        assertEquals("at snapshot time", content(destination + "/db/data1"));

        final String connection = connect.artifact();
        final Run show = run(0, "connection", "show", "-artifact", connection);
        assertTrue(show.out, show.out.contains("Connected From: " + file));

        run(0, "connection", "delete", "-artifact", connection);
        // Deleting the connection also removes its destination directory.
        assertFalse(new File(destination).exists());
        assertFalse(new File("artifacts", connection + ".xml").exists());
    }

    @Test
    public void mistakesEndTheWayTheCodeAnswersThem() throws Exception {
        // pom.xml in the working directory lies on no managed storage, so discover ends with exit
        // 1.
        final Run unmanaged = run(1, "discover", "-file", new File("pom.xml").getAbsolutePath());
        assertTrue(unmanaged.toString(), unmanaged.err.contains("is not on snapshot-capable storage"));

        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", fs.file("a", "a")).artifact();
        // File b is written after the snapshot, so it is not in the group.
        final Run notInGroup = run(1, "connection", "create-primary", "-artifact", group, "-file", fs.file("b", "b"));
        assertTrue(notInGroup.toString(), notInGroup.err.contains("are not contained in the snapshots"));

        final Run unreadable = run(1, "connection", "create-primary", "-artifact", group, "-file", fs.file("a", "a"),
                "-mapping", "/no/such/mapping.xml");
        // This message goes to stdout, not stderr.
        assertTrue(unreadable.toString(), unreadable.out.contains("Unable to read file \"/no/such/mapping.xml\""));
    }
}
