package com.soltevo.snapfile;

import static com.soltevo.snapfile.cli.SnapFileCli.run;
import static com.soltevo.snapfile.ManagedFileSystem.snapdrive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.flow.OperationState;
import com.soltevo.common.util.Version;
import com.soltevo.snapdrive.clonesplit.v_1.SDCloneSplitV10;
import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapfile.cli.SnapFileCli;
import com.soltevo.snapfile.cli.SnapFileCli.Run;
import com.soltevo.snapfile.common.CloneType;
import com.soltevo.snapfile.common.CloneTypeParser;
import com.soltevo.snapfile.result.CloneSplitFinalOutput;
import com.soltevo.snapfile.result.CloneSplitStatusOutput;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;
import com.soltevo.snapfile.snapdrive.clonesplit.UnixSnapDriveCloneSplitController;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveResult;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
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
 * Clone split and AutoSupport jobs against the SnapDrive stand-in (command and daemon); then the rules by which
 * SnapFile reads a clone type and the state of a split job.
 */
public class CloneJobsTest {

    @Rule
    public final ManagedFileSystem fs = new ManagedFileSystem();

    private String group;
    private String connection;
    private String cloneMount;
    private String cloneLun;

    /**
     * Runs once for the class. A daemon already running from an earlier class is reused.
     */
    @BeforeClass
    public static void startSnapDriveDaemon() {
        Daemon.startIfNotRunning();
    }

    /** Snapshots a file and connects the snapshot: a volume clone mounted on the host. */
    private void connect() throws Exception {
        // The fields are set one by one as each step succeeds, so @After undoes whatever was made
        // even if a later step fails.
        final String file = fs.file("db/data", "at snapshot");
        group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        final Run run = run(0, "connection", "create-primary", "-artifact", group, "-file", file);
        connection = run.artifact();
        // The clone's mount point is the path printed after "=>".
        cloneMount = find("=> (\\S+)", run.out);
        // The clone LUN is the first "system:/vol/..." path between blanks in storage show for the
        // mount.
        cloneLun = find("\\s(\\S+:/vol/\\S+)\\s", snapdrive("storage", "show", "-fs", cloneMount));
    }

    private static String find(final String regex, final String text) {
        final Matcher matcher = Pattern.compile(regex).matcher(text);
        // No match fails the test with the whole text as the message. Otherwise it returns the
        // first group of the first match.
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    private String split() {
        return find("Clone split job ID: (\\S+)", run(0, "clone", "split", "-artifact", connection).out);
    }

    private static int percent(final Run status) {
        return Integer.parseInt(find("Clone split progress: (\\d+)%", status.out));
    }

    /** Removes the connection (a split clone stays on the storage system: its LUN too), the snapshots, the mount point. */
    @After
    public void removeWhatTheTestMade() throws Exception {
        // Skipped once the artifact file is gone, as after destroysplit. The cleanup calls pass no
        // expected exit status, since the thing may already be gone.
        if (connection != null && new File("artifacts", connection + ".xml").exists()) {
            SnapFileCli.run("connection", "delete", "-artifact", connection);
        }
        // A split clone keeps its LUN after the connection goes, so the LUN is deleted on its own.
        // This comes before the snapshots.
        if (cloneLun != null) {
            snapdrive("storage", "delete", "-lun", cloneLun);
        }
        if (group != null) {
            SnapFileCli.run("snap", "delete", "-artifact", group);
        }
        if (cloneMount != null) {
            // Removes the mount point directory. File.delete does nothing on a directory that is
            // not empty.
            new File(cloneMount).delete();
        }
    }

    private static boolean mounted(final String mountpoint) throws Exception {
        for (final String line : Files.readAllLines(new File("/proc/self/mounts").toPath())) {
            // The second space-separated field of /proc/self/mounts is the mount point.
            if (line.split(" ")[1].equals(mountpoint)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ clone split jobs

    @Test
    public void findTypeTellsThatAConnectionIsAVolumeClone() throws Exception {
        connect();
        final Run run = run(0, "clone", "findtype", "-artifact", connection);
        assertTrue(run.out, run.out.contains("Clone type: FLEX_CLONE"));
    }

    @Test
    public void splitEstimatePrintsTheAvailableSpace() throws Exception {
        connect();
        final Run run = run(0, "clone", "splitestimate", "-artifact", connection);
        assertTrue(run.out, Long.parseLong(find("Available space for the clone split: (\\d+)", run.out)) > 0);
    }

    @Test
    public void aSplitJobRunsToCompletionAndLeavesNoClone() throws Exception {
        connect();
        final String job = split();
        final Run running = run(0, "clone", "splitstatus", "-jobid", job);
        // The first status must still be RUNNING and below 100% to show that a job is reported
        // while in progress.
        assertTrue(running.out, running.out.contains("Clone split status: RUNNING") && percent(running) < 100);

        Run status = running;
        // Polls every 250 ms for up to 10 s and stops as soon as the status leaves RUNNING. On
        // timeout, the next assert fails with the last output.
        for (final long end = System.currentTimeMillis() + 10000; status.out.contains("status: RUNNING")
                && System.currentTimeMillis() < end;) {
            Thread.sleep(250);
            status = run(0, "clone", "splitstatus", "-jobid", job);
        }
        assertTrue(status.out, status.out.contains("Clone split status: COMPLETE") && !status.out.contains("RUNNING"));
        assertEquals(100, percent(status));
        assertTrue(run(0, "clone", "splitfinal", "-jobid", job).out.contains("Clone split result: true"));

        // no longer a clone: the snapshot can go, and there is nothing left to estimate or split
        assertTrue(run(0, "clone", "findtype", "-artifact", connection).out.contains("Clone type: NOT_A_CLONE"));
        // Only once the clone is split can its snapshot be deleted. group is cleared so @After
        // does not delete it again.
        run(0, "snap", "delete", "-artifact", group);
        group = null;
        // Splitting something that is no longer a clone exits 0 with a null job ID.
        assertTrue(run(0, "clone", "split", "-artifact", connection).out.contains("Clone split job ID: null"));
        // Estimating, by contrast, exits with 1.
        final Run estimate = run(1, "clone", "splitestimate", "-artifact", connection);
        assertTrue(estimate.toString(), estimate.toString().contains("no storage resource to estimate"));
    }

    @Test
    public void stoppingASplitLeavesTheClone() throws Exception {
        connect();
        final String job = split();
        assertTrue(run(0, "clone", "splitstop", "-jobid", job).out.contains("Clone split stopped: true"));
        // A stopped job reads as FAILED with result false, and the connection stays a volume
        // clone.
        assertTrue(run(0, "clone", "splitstatus", "-jobid", job).out.contains("Clone split status: FAILED"));
        assertTrue(run(0, "clone", "splitfinal", "-jobid", job).out.contains("Clone split result: false"));
        assertTrue(run(0, "clone", "findtype", "-artifact", connection).out.contains("Clone type: FLEX_CLONE"));
    }

    @Test
    public void destroySplitDisconnectsTheCloneAndKeepsItSplitOnStorage() throws Exception {
        connect();
        run(0, "clone", "destroysplit", "-artifact", connection);
        // destroysplit unmounts and drops the connection artifact but leaves the split LUN on
        // storage. The delete below proves the LUN survived.
        assertFalse(mounted(cloneMount));
        assertFalse(new File("artifacts", connection + ".xml").exists());
        run(0, "snap", "delete", "-artifact", group);
        group = null;
        assertTrue(snapdrive("storage", "delete", "-lun", cloneLun).contains("LUN " + cloneLun + " deleted"));
    }

    @Test
    public void anUnknownJobIdFailsStatusResultAndStop() {
        for (final String command : Arrays.asList("splitstatus", "splitfinal", "splitstop")) {
            // Each of the three job commands exits with 1 for an unknown ID.
            final Run run = run(1, "clone", command, "-jobid", "no-such-job");
            assertTrue(run.toString(), run.toString().contains("no clone split job no-such-job"));
        }
    }

    // ------------------------------------------------------------------ AutoSupport

    private static String eventLogLine(final String description) throws Exception {
        final File log = new File(StandinFiles.stateDir(), "ems/" + ManagedFileSystem.STORAGE_SYSTEM + ".log");
        for (final String line : log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8) : List.<String>of()) {
            // Lines are matched by the description at their end. The UUID in each message keeps
            // lines from earlier runs from matching.
            if (line.endsWith("event-description=\"" + description + "\"")) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void anAutoSupportMessageGoesToTheStorageSystemOfTheFile() throws Exception {
        final String message = "clone jobs " + UUID.randomUUID();
        final Run run = run(0, "admin", "log-auto-support", "-file", fs.file("db/data", "x"), "-app-name", "CloneJobsTest",
                "-app-version", "1.2", "-category", "backup", "-id", "42", "-message", message,
                "-log-level", "informational", "-generate-asup-message");
        assertTrue(run.out, run.out.contains("ASUP message logged to storage system toaster"));
        final String line = eventLogLine(message);
        // The log level "informational" is written as 6. -generate-asup-message gives
        // auto-support=true.
        assertTrue(line, line.contains("event-source=\"CloneJobsTest\" app-version=\"1.2\" category=\"backup\" event-id=42"
                + " log-level=6 auto-support=true"));
    }

    @Test
    public void anAutoSupportMessageGoesThroughASnapshotGroup() throws Exception {
        final String file = fs.file("db/data", "x");
        group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        final String message = "clone jobs " + UUID.randomUUID();
        final Run run = run(0, "admin", "log-auto-support", "-file", file, "-artifact", group, "-app-name", "CloneJobsTest",
                "-message", message, "-log-level", "warning");
        assertTrue(run.out, run.out.contains("ASUP message logged to storage system toaster"));
        final String line = eventLogLine(message);
        // Options not given come out as empty strings and event-id 0. "warning" is 4, and without
        // -generate-asup-message auto-support is false.
        assertTrue(line, line.contains("event-source=\"CloneJobsTest\" app-version=\"\" category=\"\" event-id=0"
                + " log-level=4 auto-support=false"));
    }

    @Test
    public void aFileThatSnapDriveDoesNotManageGetsNoAutoSupportMessage() throws Exception {
        final File outside = fs.path("outside");
        FileUtils.writeStringToFile(outside, "x", StandardCharsets.UTF_8);
        final String message = "clone jobs " + UUID.randomUUID();
        final Run run = run(1, "admin", "log-auto-support", "-file", outside.getPath(), "-app-name", "CloneJobsTest",
                "-message", message, "-log-level", "debug");
        assertTrue(run.toString(), run.toString().contains("is not on snapshot-capable storage"));
        // A refused file leaves no event behind.
        assertNull(eventLogLine(message));
    }

    // ------------------------------------------------------------------ rules

    private static CloneType cloneType(final String... storageShow) {
        // Feeds the lines to the parser as the stdout of "snapdrive storage show" with exit status
        // 0 and empty stderr.
        return new CloneTypeParser().parseStorageShowAllOutput(new SnapDriveResult(
                new ShellResult(new ShellCommand("snapdrive", "storage", "show"), 0, Arrays.asList(storageShow), List.of())));
    }

    private static final String HEADER = "device filename  adapter  path  size  proto  state   clone       lun path"
            + "               backing snapshot";
    private static final String RULER = "---------------  -------  ----  ----  -----  ------  ----------  ---------"
            + "-------------  ----------------";

    private static String row(final String device, final String clone) {
        // Columns as in HEADER: device, filename, adapter, path, size, proto, state, clone, lun
        // path, backing snapshot.
        return device + "  -  P  16m  iscsi  online  " + clone + "  toaster:/vol/v/lun0  toaster:/vol/p:nightly_0";
    }

    @Test
    public void theCloneTypeIsReadFromTheCloneColumnOfStorageShow() {
        final String fsLine = "raw device: /dev/sdb mount point: /mnt/a (persistent) fstype ext3";
        assertEquals(CloneType.FLEX_CLONE, cloneType(fsLine, HEADER, RULER, row("/dev/sdb", "flex-clone")));
        // A lun-clone row after a flex-clone row gives LUN_CLONE.
        assertEquals(CloneType.LUN_CLONE, cloneType(HEADER, RULER, row("/dev/sdb", "flex-clone"), row("/dev/sdc", "lun-clone")));
        assertEquals(CloneType.NOT_A_CLONE, cloneType(fsLine, HEADER, RULER, row("/dev/sdb", "No")));
        // A "No" row followed by an empty line and a lun-clone row gives NOT_A_CLONE. No lines at
        // all also give NOT_A_CLONE.
        assertEquals(CloneType.NOT_A_CLONE, cloneType(HEADER, RULER, row("/dev/sdb", "No"), "", row("/dev/sdc", "lun-clone")));
        assertEquals(CloneType.NOT_A_CLONE, cloneType());
        // an NFS file system is on a volume clone; so is a table row that is not a LUN's
        assertEquals(CloneType.FLEX_CLONE, cloneType("NFS device: toaster:/vol/v_clone mount point: /mnt/a", HEADER, RULER));
        // The row here starts with a storage path, not a device.
        assertEquals(CloneType.FLEX_CLONE, cloneType(HEADER, RULER, "toaster:/vol/v_clone  /mnt/a"));
    }

    /** @return a controller whose SnapDrive answers every status and result request with the given message and values */
    private static SnapDriveCloneSplitController controller(final ESDAPIErrors answer, final Integer percent,
            final Boolean overallResult) throws Exception {
        final SDMessage message = new SDMessage();
        message.setID(Integer.toString(answer.getCode()));
        message.setSDError(answer.getCode());
        message.setMessage(answer.name());
        final Object client = Proxy.newProxyInstance(CloneJobsTest.class.getClassLoader(), new Class<?>[] {SDCloneSplitV10.class},
                (proxy, method, args) -> {
                    // Both SDCloneSplitV10 methods called here take the message holder third and
                    // the value holder fifth. Only sdCloneSplitStatus gets the percent; the others
                    // get overallResult.
                    holder(args[2]).value = message;
                    holder(args[4]).value = method.getName().equals("sdCloneSplitStatus") ? percent : overallResult;
                    return null;
                });
        final Object snapDrive = Proxy.newProxyInstance(CloneJobsTest.class.getClassLoader(),
                new Class<?>[] {SnapDriveLegacyInterface.class},
                (proxy, method, args) -> method.getName().equals("getVersion") ? new Version("5.2.2") : null);
        final Constructor<UnixSnapDriveCloneSplitController> constructor =
                UnixSnapDriveCloneSplitController.class.getDeclaredConstructor();
        // The no-argument constructor is not public.
        constructor.setAccessible(true);
        final SnapDriveCloneSplitController controller = constructor.newInstance();
        set(controller, "cloneSplitClient", client);
        set(controller, "snapDriveLegacyInterface", snapDrive);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Holder<Object> holder(final Object holder) {
        return (Holder<Object>) holder;
    }

    private static void set(final Object target, final String name, final Object value) throws Exception {
        // The fields are looked up on SnapDriveCloneSplitController. getDeclaredField finds only
        // fields declared on that exact class, not on the Unix subclass.
        final Field field = SnapDriveCloneSplitController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void aSplitJobIsRunningBelowAHundredPercentCompleteAtAHundredAndFailedWhenSnapDriveSaysSo() throws Exception {
        CloneSplitStatusOutput status = controller(ESDAPIErrors.SDAPI_SUCCESS, 99, null).cloneSplitStatus("j");
        assertEquals(OperationState.RUNNING, status.getJobStatus());
        assertEquals(99, status.getStatus());
        status = controller(ESDAPIErrors.SDAPI_SUCCESS, 100, null).cloneSplitStatus("j");
        assertEquals(OperationState.COMPLETE, status.getJobStatus());
        assertFalse(status.isError());
        // A SnapDrive error marks the job FAILED whatever percent it reports.
        status = controller(ESDAPIErrors.SDAPI_NO_OPERATION, 40, null).cloneSplitStatus("j");
        assertEquals(OperationState.FAILED, status.getJobStatus());
        assertTrue(status.isError());

        CloneSplitFinalOutput result = controller(ESDAPIErrors.SDAPI_SUCCESS, null, false).cloneSplitFinal("j");
        assertEquals(Boolean.FALSE, result.getOverallResult());
        assertFalse(result.isError());
        // On an error the overall result is null, even though SnapDrive answered true.
        result = controller(ESDAPIErrors.SDAPI_NO_OPERATION, null, true).cloneSplitFinal("j");
        assertNull(result.getOverallResult());
        assertTrue(result.isError());
    }
}
