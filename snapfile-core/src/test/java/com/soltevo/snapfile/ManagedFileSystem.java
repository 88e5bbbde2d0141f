package com.soltevo.snapfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;

/**
 * A file system that the SnapDrive stand-in manages, for one test: a tmpfs mounted under a new directory and named
 * in the stand-in's layout on its own LUN and volume of storage system "toaster". Afterwards everything the test
 * mounted there or under the working directory's auto_mounts is unmounted, and the layout entry removed.
 */
public class ManagedFileSystem extends ExternalResource {

    public static final String STORAGE_SYSTEM = "toaster";
    private static final String LAYOUT_TOOL = "/opt/snapdrive-standin/bin/snapdrive-layout";

    /**
     * Eight hex characters of a random UUID give each test a volume of its own, so snapshot names
     * built from it never meet those of another test.
     */
    public final String volume = "v" + UUID.randomUUID().toString().substring(0, 8);
    private File base;
    private File mountpoint;

    public File mountpoint() {
        return mountpoint;
    }

    /** @return the path of a file on the file system, written with the given content */
    public String file(final String relativePath, final String content) throws IOException {
        final File file = new File(mountpoint, relativePath);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file.getPath();
    }

    public static String content(final String path) throws IOException {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    /** @return what /usr/sbin/snapdrive printed on stdout (stderr appended) */
    public static String snapdrive(final String... args) throws IOException {
        final List<String> command = new ArrayList<String>();
        command.add("/usr/sbin/snapdrive");
        Collections.addAll(command, args);
        return run(command.toArray(new String[0]));
    }

    /** @return a path in a temporary directory that is gone after the test */
    public File path(final String name) {
        return new File(base, name);
    }

    @Override
    protected void before() throws Throwable {
        base = Files.createTempDirectory("snapfile-test").toFile();
        mountpoint = new File(base, "fs");
        mountpoint.mkdirs();
        run("mount", "-t", "tmpfs", "-o", "size=16m", "tmpfs", mountpoint.getPath());
        // run does not look at the exit code of mount, so the mount is confirmed from
        // /proc/self/mounts before the layout names it.
        if (!mountedUnder(base.getPath()).contains(mountpoint.getPath())) {
            throw new IllegalStateException("Could not mount a tmpfs at " + mountpoint);
        }
        run(LAYOUT_TOOL, "add", mountpoint.getPath(), STORAGE_SYSTEM, volume, "lun0");
    }

    @Override
    protected void after() {
        try {
            // Mounts go first, before the layout entry and the directory. The list comes back
            // newest mount first, so nested mounts come off before the ones they sit in.
            for (final String mounted : mountedUnder(base.getPath(), new File("auto_mounts").getAbsolutePath())) {
                run("umount", mounted);
            }
            run(LAYOUT_TOOL, "remove", mountpoint.getPath());
            FileUtils.deleteDirectory(base);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> mountedUnder(final String... directories) throws IOException {
        final List<String> mounted = new ArrayList<String>();
        for (final String line : Files.readAllLines(new File("/proc/self/mounts").toPath())) {
            // The second field of a /proc/self/mounts line is the mount point. The kernel writes
            // spaces in paths as \040, so splitting on a space keeps the fields apart.
            final String mountpoint = line.split(" ")[1];
            for (final String directory : directories) {
                // The trailing slash keeps the directory itself out, and also siblings sharing its
                // prefix: with "/tmp/snapfile-test1", "/tmp/snapfile-test12" does not match.
                if (mountpoint.startsWith(directory + "/")) {
                    // Inserted at the front, so the result is the reverse of mount order.
                    mounted.add(0, mountpoint);
                }
            }
        }
        return mounted;
    }

    private static String run(final String... command) throws IOException {
        // Stderr is merged into stdout, and all of it is read before waitFor, so the process
        // cannot stall on a full pipe.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            // The exit code is not checked. Callers get only the output.
            process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }
}
