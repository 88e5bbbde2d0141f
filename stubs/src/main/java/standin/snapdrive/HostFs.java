/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the host side of its work — mounting and
 * unmounting the tmpfs file systems that stand for LUN file systems, and copying their content.
 */
package standin.snapdrive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Host operations: mounts (read from {@code /proc/self/mountinfo}), {@code mount -t tmpfs}, {@code umount},
 * {@code cp -a}.
 */
final class HostFs {

    /** Major number of the device nodes of the stand-in's LUNs. */
    static final int DEVICE_MAJOR = 240;

    private HostFs() {
    }

    /**
     * @return the mount points of this host
     */
    static Set<String> mountPoints() {
        Set<String> result = new HashSet<String>();
        try {
            for (String line : Files.readAllLines(new File("/proc/self/mountinfo").toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split(" ");
                if (fields.length > 4) {
                    result.add(unescape(fields[4]));
                }
            }
        } catch (IOException e) {
            throw failure("cannot read the host's mounts: " + e.getMessage(), e);
        }
        return result;
    }

    private static String unescape(String field) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 3 < field.length()) {
                result.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    static boolean isMountPoint(File dir) {
        try {
            return mountPoints().contains(dir.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the size of the file system holding the path, 0 when it cannot be told
     */
    static long totalSpace(File path) {
        try {
            return path.exists() ? Files.getFileStore(path.toPath()).getTotalSpace() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Mounts a new tmpfs, named after the device it stands for, at the directory (created if missing).
     */
    static void mountTmpfs(String device, File dir, long size) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw failure("cannot create mount point " + dir, null);
        }
        List<String> command = new ArrayList<String>(List.of("mount", "-t", "tmpfs"));
        if (size > 0) {
            command.add("-o");
            command.add("size=" + size);
        }
        command.add(device);
        command.add(dir.getAbsolutePath());
        run(command);
    }

    static void unmount(File dir) {
        run(List.of("umount", dir.getAbsolutePath()));
    }

    /**
     * Copies the content of one directory into another (created if missing), with owners, modes and times, staying
     * on the source's file system.
     */
    static void copyContent(File from, File to) {
        if (!to.isDirectory() && !to.mkdirs()) {
            throw failure("cannot create " + to, null);
        }
        if (from.isDirectory()) {
            run(List.of("cp", "-a", "--one-file-system", from.getAbsolutePath() + "/.", to.getAbsolutePath() + "/"));
        }
    }

    /**
     * Copies a file or directory tree to a path that does not exist, with owners, modes and times.
     */
    static void copyEntry(File from, File to) {
        run(List.of("cp", "-a", "--one-file-system", from.getAbsolutePath(), to.getAbsolutePath()));
    }

    /**
     * Empties a directory, leaving the mount points inside it (and what they hold) alone.
     */
    static void clearContent(File dir) {
        if (!dir.isDirectory()) {
            return;
        }
        Set<String> mounts = mountPoints();
        try (Stream<Path> children = Files.list(dir.toPath())) {
            for (Path child : (Iterable<Path>) children::iterator) {
                delete(child, mounts);
            }
        } catch (IOException e) {
            throw failure("cannot empty " + dir + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes a file or directory tree, leaving the mount points inside it alone.
     */
    static void delete(File path) {
        if (Files.exists(path.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            try {
                delete(path.toPath(), mountPoints());
            } catch (IOException e) {
                throw failure("cannot delete " + path + ": " + e.getMessage(), e);
            }
        }
    }

    private static void delete(Path root, Set<String> mounts) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                return mounts.contains(dir.toAbsolutePath().toString()) ? FileVisitResult.SKIP_SUBTREE
                        : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                if (!mounts.contains(dir.toAbsolutePath().toString())) {
                    try (Stream<Path> left = Files.list(dir)) {
                        if (left.findAny().isEmpty()) {
                            Files.delete(dir);
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Creates the block device node of a LUN's device when the path does not exist: a whole disk of the stand-in's
     * major number {@value #DEVICE_MAJOR} (a number for local use, which no kernel driver or sysfs entry has).
     */
    static void createDeviceNode(String device) {
        File node = new File(device);
        if (Files.exists(node.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!node.getParentFile().isDirectory() && !node.getParentFile().mkdirs()) {
            throw failure("cannot create " + node.getParentFile(), null);
        }
        int minor = Math.floorMod(device.hashCode(), 1 << 20);
        run(List.of("mknod", device, "b", Integer.toString(DEVICE_MAJOR), Integer.toString(minor)));
    }

    /**
     * Removes a device node that {@link #createDeviceNode(String)} made (leaves any other file alone).
     */
    static void removeDeviceNode(String device) {
        Path node = new File(device).toPath();
        try {
            if (Files.exists(node, LinkOption.NOFOLLOW_LINKS)) {
                Map<String, Object> attributes = Files.readAttributes(node, "unix:mode,rdev", LinkOption.NOFOLLOW_LINKS);
                long rdev = (Long) attributes.get("rdev");
                int major = (int) (((rdev >>> 8) & 0xfffL) | ((rdev >>> 32) & 0xfffff000L));
                if (((Integer) attributes.get("mode") & 0170000) == 0060000 && major == DEVICE_MAJOR) {
                    Files.delete(node);
                }
            }
        } catch (IOException | UnsupportedOperationException e) {
            throw failure("cannot remove device node " + device + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the host's name
     */
    static String hostName() {
        try {
            String name = Files.readString(new File("/proc/sys/kernel/hostname").toPath(), StandardCharsets.UTF_8).trim();
            if (!name.isEmpty()) {
                return name;
            }
        } catch (IOException e) {
            // fall through
        }
        String name = System.getenv("HOSTNAME");
        return name == null || name.isEmpty() ? "localhost" : name;
    }

    private static void run(List<String> command) {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
            process.getOutputStream().close();
        } catch (IOException e) {
            throw failure("cannot run " + String.join(" ", command) + ": " + e.getMessage(), e);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
            int status = process.waitFor();
            if (status != 0) {
                String text = output.toString(StandardCharsets.UTF_8).trim().replace('\n', ' ');
                throw failure(String.join(" ", command) + " failed (exit " + status + "): " + text, null);
            }
        } catch (IOException e) {
            throw failure("cannot run " + String.join(" ", command) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw failure("interrupted while running " + String.join(" ", command), e);
        }
    }

    private static SnapDriveError failure(String message, Throwable cause) {
        return new SnapDriveError(SnapDriveError.HOST_FAILURE, SnapDriveError.EXIT_FAILURE, message, cause);
    }
}
