package com.soltevo.snapfile;

import static com.soltevo.snapfile.cli.SnapFileCli.run;
import static com.soltevo.snapfile.ManagedFileSystem.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.snapfile.cli.SnapFileCli;
import com.soltevo.snapfile.cli.SnapFileCli.Run;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import standin.snapdrive.Daemon;

/**
 * Restore planning and restores from the primary's snapshots, against the SnapDrive stand-in (command and daemon).
 */
public class RestoreJobsTest {

    @Rule
    public final ManagedFileSystem fs = new ManagedFileSystem();

    private String file1;
    private String file2;

    @BeforeClass
    public static void startSnapDriveDaemon() {
        Daemon.startIfNotRunning();
    }

    /** @return the key of a snapshot group of both files, which are changed afterwards */
    private String snapshotThenChange() throws Exception {
        file1 = fs.file("db/file1", "one at snapshot");
        file2 = fs.file("db/file2", "two at snapshot");
        final String key = run(0, "snap", "create", "-snapname", "nightly", "-file", file1, file2).artifact();
        fs.file("db/file1", "one changed");
        fs.file("db/file2", "two changed");
        return key;
    }

    @Test
    public void restorabilityPrintsTheRestorePlan() throws Exception {
        snapshotThenChange();
        final Run run = run(0, "discover", "restorability", "-file", file1);
        assertTrue(run.out, run.out.matches("(?s).*Restore plan.*restored via host-side file copy:\\s+" + file1 + ".*"
                + "Files not in the restore scope:\\s+" + file2 + ".*"));
    }

    @Test
    public void anEndedOperationLetsGoOfItsOperationScopedBeans() throws Exception {
        snapshotThenChange();
        run(0, "discover", "restorability", "-file", file1);
        final Object scope = SnapFileCli.context().getBeanFactory().getRegisteredScope("operation");
        final Field contexts = scope.getClass().getDeclaredField("operationContexts");
        contexts.setAccessible(true);
        for (int i = 0; i < 50 && !((Map<?, ?>) contexts.get(scope)).isEmpty(); i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertTrue(((Map<?, ?>) contexts.get(scope)).isEmpty());
    }

    @Test
    public void restoringSingleFilesBringsBackOnlyTheirContent() throws Exception {
        final String key = snapshotThenChange();
        run(0, "snap", "restore-primary", "-artifact", key, "-file", file1);
        assertEquals("one at snapshot", content(file1));
        assertEquals("two changed", content(file2));
    }

    @Test
    public void restoringAWholeFileSystemRevertsTheVolume() throws Exception {
        final String key = snapshotThenChange();
        final Run plan = run(0, "snap", "restore-primary", "-artifact", key, "-file", file1, file2, "-plan");
        assertTrue(plan.out, plan.out.contains("restored via volume restore"));
        assertEquals("one changed", content(file1));

        run(0, "snap", "restore-primary", "-artifact", key, "-file", file1, file2, "-vbsr", "require");
        assertEquals("one at snapshot", content(file1));
        assertEquals("two at snapshot", content(file2));
    }

    @Test
    public void aRequiredVolumeRestoreThatCannotBeDoneFailsWithItsPlan() throws Exception {
        final String key = snapshotThenChange();
        final Run run = run(1, "snap", "restore-primary", "-artifact", key, "-file", file1, "-vbsr", "require", "-plan");
        assertTrue(run.err, run.err.contains("A volume restore is required"));
        assertTrue(run.out, run.out.contains("Restore plan"));
        assertEquals("one changed", content(file1));
    }

    @Test
    public void aSpecificationRestoresToTheAlternateLocationOrFromIt() throws Exception {
        final String key = snapshotThenChange();
        final File alternate = fs.path("alternate");
        FileUtils.writeStringToFile(alternate, "", StandardCharsets.UTF_8);
        final File spec = fs.path("spec.xml");
        FileUtils.writeStringToFile(spec, specification(file1, alternate, "destination"), StandardCharsets.UTF_8);
        run(0, "snap", "restore-primary", "-artifact", key, "-file", file1, "-spec", spec.getPath());
        assertEquals("one at snapshot", content(alternate.getPath()));
        assertEquals("one changed", content(file1));

        FileUtils.writeStringToFile(alternate, "from elsewhere", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(spec, specification(file1, alternate, "source"), StandardCharsets.UTF_8);
        run(0, "snap", "restore-primary", "-artifact", key, "-file", file1, "-spec", spec.getPath());
        assertEquals("from elsewhere", content(file1));

        final Run missing = run(1, "snap", "restore-primary", "-artifact", key, "-file", file1, "-spec", "/no/such/spec.xml");
        assertTrue(missing.out, missing.out.contains("Unable to read file \"/no/such/spec.xml\""));
    }

    @Test
    public void aConnectMappingNamesTheDestinationOnce() throws Exception {
        final String key = snapshotThenChange();
        final File destination = fs.path("clone");
        final File mapping = fs.path("mapping.xml");
        FileUtils.writeStringToFile(mapping, "<connectMappings xmlns=\"http://www.soltevo.com/snapfile/api/connect/mapping\">"
                + "<mapping><source>" + fs.mountpoint() + "</source><destination>" + destination + "</destination></mapping>"
                + "</connectMappings>", StandardCharsets.UTF_8);
        final String connection = run(0, "connection", "create-primary", "-artifact", key, "-file", file1,
                "-mapping", mapping.getPath()).artifact();
        assertEquals("one at snapshot", content(destination + "/db/file1"));

        final Run again = run(1, "connection", "create-primary", "-artifact", key, "-file", file1, "-mapping", mapping.getPath());
        assertTrue(again.toString(), again.toString().contains("already in use"));

        run(0, "connection", "delete", "-artifact", connection);
        assertFalse(destination.exists());
    }

    private static String specification(final String original, final File alternate, final String use) {
        return "<restore-specification xmlns=\"http://www.soltevo.com\"><file-mapping>"
                + "<original-location>" + original + "</original-location>"
                + "<alternate-location use=\"" + use + "\">" + alternate + "</alternate-location>"
                + "</file-mapping></restore-specification>";
    }
}
