package com.soltevo.snapfile;

import static com.soltevo.snapfile.cli.SnapFileCli.run;
import static com.soltevo.snapfile.ManagedFileSystem.snapdrive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.common.util.ConfigBundle;
import com.soltevo.snapfile.cli.SnapFileCli;
import com.soltevo.snapfile.cli.SnapFileCli.Run;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.snapdrive.Daemon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * The jobs on ASM files as a user runs them, against the SnapDrive and ASM stand-ins: each test has a disk group of
 * its own on two disk files of its own managed file system, and an ASM stand-in home of its own.
 */
public class ASMJobsTest {

    private static final String ASM_TOOL = new File("../stubs/asm/asm-standin").getAbsolutePath();

    @Rule
    public final ManagedFileSystem fs = new ManagedFileSystem();

    private File home;

    /**
     * Holds the value the setting had before this class changed it, so it can be put back once all
     * tests have run.
     */
    private static String dismountWaitTime;

    /**
     * Starts the SnapDrive stand-in's daemon, and skips the wait for ASM to close the disks of a disk group dropped
     * before its storage is disconnected: the ASM stand-in holds no disk open.
     */
    @BeforeClass
    public static void snapDriveDaemonAndNoWaitForASM() throws ReflectiveOperationException {
        Daemon.startIfNotRunning();
        // setProperty returns the previous value, which is kept in dismountWaitTime and restored
        // in waitForASMAgain.
        dismountWaitTime = (String) configuration().setProperty("asm.dismountWaitTime", "0");
    }

    @AfterClass
    public static void waitForASMAgain() throws ReflectiveOperationException {
        configuration().setProperty("asm.dismountWaitTime", dismountWaitTime);
    }

    @Before
    public void privateASMHome() {
        home = fs.path("asm-home");
        System.setProperty("asm.standin.home", home.getPath());
    }

    @After
    public void clearASMHome() {
        System.clearProperty("asm.standin.home");
    }

    /** Creates the disk group on two disk files of the managed file system, with the files given as path, content. */
    private void diskGroup(final String name, final String... files) throws IOException {
        // Every disk group uses the same two disk file paths under this test's mount point.
        asm("create-diskgroup", "-a", "64K", "-s", "1M", name, fs.mountpoint() + "/asm/d0.dsk",
                fs.mountpoint() + "/asm/d1.dsk");
        // The files come in pairs of path, then content. An odd count throws
        // ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < files.length; i += 2) {
            put(files[i], files[i + 1]);
        }
    }

    private void put(final String asmFile, final String content, final String... options) throws IOException {
        // Each put overwrites the same local file. This is safe because asm waits for the tool to
        // exit before returning.
        final File local = fs.path("content");
        FileUtils.writeStringToFile(local, content, StandardCharsets.UTF_8);
        // Options go between "put" and the two paths, e.g. put -t ASMPARAMETERFILE +DG/ASM/...
        // <local file>.
        final List<String> args = new ArrayList<String>(Arrays.asList("put"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList(asmFile, local.getPath()));
        asm(args.toArray(new String[0]));
    }

    /** @return what the ASM stand-in's tool printed */
    private String asm(final String... args) throws IOException {
        final List<String> command = new ArrayList<String>(Arrays.asList(ASM_TOOL));
        command.addAll(Arrays.asList(args));
        // Error output is merged into standard output, and all of it is read before waitFor. A
        // failure message then shows everything, and the tool cannot block on a full pipe.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("ASM_STANDIN_HOME", home.getPath());
        final Process process = builder.start();
        final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            // The message carries the command and its output, so a nonzero exit shows both.
            assertEquals(command + "\n" + output, 0, process.waitFor());
        } catch (InterruptedException e) {
            // The interrupt is wrapped so callers only need to declare IOException.
            throw new IOException(e);
        }
        return output;
    }

    private static String mapped(final Run run, final String source) {
        // The source is quoted so that "+" matches literally. Only the first mapping of that
        // source is used.
        final Matcher mapping = Pattern.compile(Pattern.quote(source) + " => (\\S+)").matcher(run.out);
        assertTrue(run.toString(), mapping.find());
        return mapping.group(1);
    }

    /**
     * Returns the lines of the mount table whose mount point, the second field, lies under
     * auto_mounts in the working directory. The tests expect none once a job has finished.
     */
    private static List<String> autoMounts() throws IOException {
        final List<String> mounted = new ArrayList<String>();
        for (final String line : FileUtils.readLines(new File("/proc/self/mounts"), StandardCharsets.UTF_8)) {
            // The trailing "/" keeps a sibling such as auto_mounts2 from matching.
            if (line.split(" ")[1].startsWith(new File("auto_mounts").getAbsolutePath() + "/")) {
                mounted.add(line);
            }
        }
        return mounted;
    }

    @Test
    public void discoverGoesFromTheASMFileDownToTheStorageSystem() throws Exception {
        diskGroup("DISCOVER", "+DISCOVER/ORCL/DATAFILE/USERS.259.1", "users");
        final Run run = run(0, "discover", "-file", "+DISCOVER/ORCL/DATAFILE/USERS.259.1");
        assertTrue(run.out, run.out.matches("(?s).*USERS.259.1 \\(ASM file\\)\\s+\\+DISCOVER \\(ASM file system\\)"
                + "\\s+DISCOVER \\(ASM disk group\\).*"));
        for (final int disk : new int[] { 0, 1 }) {
            // Each of the two disks must show the whole chain from ASM disk down to the storage
            // system.
            assertTrue(run.out, run.out.matches("(?s).*DISCOVER_000" + disk + " \\(ASM disk\\)\\s+/asm/d" + disk
                    + ".dsk \\(host file\\)\\s+" + Pattern.quote(fs.mountpoint().getPath()) + " \\(file system\\)"
                    + "\\s+\\S+ \\(device\\)\\s+/lun0 \\(LUN\\)\\s+/vol/" + fs.volume
                    + " \\(volume\\)\\s+toaster \\(storage system\\).*"));
        }
    }

    @Test
    public void snapCreateSnapshotsTheStorageBehindTheDiskGroup() throws Exception {
        diskGroup("SNAP", "+SNAP/ORCL/DATAFILE/USERS.259.1", "users");
        run(0, "snap", "create", "-snapname", "nightly", "-file", "+SNAP/ORCL/DATAFILE/USERS.259.1").artifact();
        final String snapshot = ManagedFileSystem.STORAGE_SYSTEM + ":/vol/" + fs.volume + ":nightly_0";
        assertTrue(snapdrive("snap", "list", "-snapname", snapshot).contains(snapshot));
    }

    @Test
    public void restoreCopiesTheFileBackFromACloneDiskGroup() throws Exception {
        final String file = "+RESTORE/ORCL/DATAFILE/USERS.259.1";
        final String other = "+RESTORE/ORCL/DATAFILE/SYSTEM.256.1";
        diskGroup("RESTORE", file, "at snapshot time", other, "system");
        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        put(file, "changed later");
        put(other, "system changed later");

        final String byCopy = "(?s).*restored via host-side or storage-side file copy:\\s+" + Pattern.quote(file) + "\\s.*";
        final Run restorability = run(0, "discover", "restorability", "-file", file);
        assertTrue(restorability.out, restorability.out.matches(byCopy));
        final Run plan = run(0, "snap", "restore-primary", "-artifact", group, "-file", file, "-plan");
        assertTrue(plan.out, plan.out.matches(byCopy));
        // A plan run must leave the file unchanged.
        assertEquals("changed later", asm("get", file, "-"));

        run(0, "snap", "restore-primary", "-artifact", group, "-file", file);
        assertEquals("at snapshot time", asm("get", file, "-"));
        // Only the named file is restored, so the other file keeps its later content. The clone
        // disk group is dropped and nothing stays mounted.
        assertEquals("system changed later", asm("get", other, "-"));
        assertFalse(asm("list").contains("+RESTORE_"));
        assertEquals(new ArrayList<String>(), autoMounts());
    }

    @Test
    public void connectionMountsACloneDiskGroupUnderANewNameAndDeleteDropsIt() throws Exception {
        final String file = "+CONNECT/ORCL/DATAFILE/USERS.259.1";
        diskGroup("CONNECT", file, "at snapshot time");
        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        put(file, "changed later");

        final Run connect = run(0, "connection", "create-primary", "-artifact", group, "-file", file);
        final String clone = mapped(connect, "+CONNECT");
        // The clone name is the original name, then 16 or 17 digits, then _0.
        assertTrue(clone, clone.matches("\\+CONNECT_\\d{16,17}_0"));
        assertEquals("at snapshot time", asm("get", clone + "/ORCL/DATAFILE/USERS.259.1", "-"));
        final String connection = connect.artifact();
        final Run show = run(0, "connection", "show", "-artifact", connection);
        assertTrue(show.out, show.out.contains("Connected From: " + file));

        run(0, "connection", "delete", "-artifact", connection);
        assertFalse(asm("list").contains(clone));
        assertEquals(new ArrayList<String>(), autoMounts());
        assertEquals("changed later", asm("get", file, "-"));
    }

    @Test
    public void mistakesEndTheWayTheCodeAnswersThem() throws Exception {
        final String file = "+MISTAKES/ORCL/DATAFILE/USERS.259.1";
        diskGroup("MISTAKES", file, "users");
        final Run noDiskGroup = run(1, "discover", "-file", "+NODG/ORCL/DATAFILE/USERS.259.1");
        assertTrue(noDiskGroup.toString(), noDiskGroup.err.contains("could not be discovered")
                && noDiskGroup.err.contains("+NODG/ORCL/DATAFILE/USERS.259.1"));

        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        // The disk string is limited to the primary's disk files, and the connect is then expected
        // to fail because the clone's disks are not discovered, with nothing left mounted.
        asm("parameter", "asm_diskstring", fs.mountpoint() + "/asm/*.dsk");
        final Run notFound = run(1, "connection", "create-primary", "-artifact", group, "-file", file);
        assertTrue(notFound.toString(), notFound.err.contains("are not discovered by ASM instance +ASM"));
        assertEquals(new ArrayList<String>(), autoMounts());
    }

    @Test
    public void aForeignSpfileCannotBeOverriddenAndALongCloneNameFallsBack() throws Exception {
        final String file = "+LONGDISKGROUP/ORCL/DATAFILE/USERS.259.1";
        diskGroup("LONGDISKGROUP", file, "users", "+LONGDISKGROUP/ORCL/DATAFILE/SYSTEM.256.1", "system");
        // Before a parameter file exists, the volume override is honoured.
        final Run overridden = run(0, "discover", "restorability", "-file", file, "-override", "volume");
        assertTrue(overridden.out, overridden.out.matches("(?s).*restored via volume restore:\\s+\\+LONGDISKGROUP\\s.*"));
        // Once the disk group holds an ASMPARAMETERFILE, the same override falls back to file copy
        // and names that file as not being restored.
        put("+LONGDISKGROUP/ASM/ASMPARAMETERFILE/REGISTRY.253.1", "spfile", "-t", "ASMPARAMETERFILE");
        final Run spfile = run(0, "discover", "restorability", "-file", file, "-override", "volume");
        assertTrue(spfile.out, spfile.out.matches("(?s).*restored via host-side or storage-side file copy:\\s+"
                + Pattern.quote(file) + "\\s.*\\n {8}File system \\+LONGDISKGROUP contains files that are not being restored.*"
                + "REGISTRY.253.1.*"));

        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", file).artifact();
        final Run connect = run(0, "connection", "create-primary", "-artifact", group, "-file", file);
        final String clone = mapped(connect, "+LONGDISKGROUP");
        // This clone name is expected to fall back to +SM_DG_ and digits.
        assertTrue(clone, clone.matches("\\+SM_DG_\\d+"));
        assertEquals("users", asm("get", clone + "/ORCL/DATAFILE/USERS.259.1", "-"));
        run(0, "connection", "delete", "-artifact", connect.artifact());
    }

    @Test
    public void extentMapsOfTheFileAndItsCloneDecideWhetherAPartialFileRestoreIsTried() throws Exception {
        final String same = "+EXTENTS/ORCL/DATAFILE/USERS.259.1";
        final String grown = "+EXTENTS/ORCL/DATAFILE/GROWN.260.1";
        diskGroup("EXTENTS", same, "same at snapshot time", grown, "small at snapshot time",
                "+EXTENTS/ORCL/DATAFILE/SYSTEM.256.1", "system");
        final String group = run(0, "snap", "create", "-snapname", "nightly", "-file", same, "-file", grown).artifact();
        // The content keeps the same length and only changes case, so the extent map stays equal
        // to the snapshot copy's.
        put(same, "SAME AT SNAPSHOT TIME");
        // 100 * 1024 = 102400 characters of 'x', so the file grows and its extent map differs from
        // the copy's.
        put(grown, new String(new char[100 * 1024]).replace('\0', 'x'));

        final Properties configuration = configuration();
        // This changes the live settings shared by every later run in this JVM. The finally block
        // sets the value back to "false", not to the value it had before.
        configuration.setProperty("asm.usePartialFileSnapRestore", "true");
        final Run restore;
        try {
            restore = run(0, "snap", "restore-primary", "-artifact", group, "-file", same, "-file", grown);
        } finally {
            configuration.setProperty("asm.usePartialFileSnapRestore", "false");
        }
        assertTrue(restore.toString(), restore.out.matches("(?s).*The extent maps of ASM file " + Pattern.quote(same)
                + " and of its copy \\S+ in the snapshot are equal.*"));
        assertTrue(restore.toString(), restore.out.matches("(?s).*The extent maps of ASM file " + Pattern.quote(grown)
                + " and of its copy \\S+ in the snapshot differ.*"));
        assertEquals("same at snapshot time", asm("get", same, "-"));
        assertEquals("small at snapshot time", asm("get", grown, "-"));
    }

    /** @return the settings that the running SnapFile reads (snapfile-config.properties), to change for a test */
    private static Properties configuration() throws ReflectiveOperationException {
        // Reflection on the private field hands back the bundle's own Properties object, so
        // changes take effect without a reload. Renaming the field breaks this.
        final Field properties = ConfigBundle.class.getDeclaredField("properties");
        properties.setAccessible(true);
        return (Properties) properties.get(SnapFileCli.context().getBean("applicationConfigBundle", ConfigBundle.class));
    }
}
