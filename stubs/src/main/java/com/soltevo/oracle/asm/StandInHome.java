/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The instance state that is not on the disks, kept in the stand-in's home directory (system property
 * {@value #HOME_PROPERTY}, else environment variable {@value #HOME_ENVIRONMENT}, else {@value #DEFAULT_HOME}):
 * <ul>
 * <li>{@code parameters.properties}: the instance parameters ({@code asm_diskstring}, {@code asm_power_limit},
 * {@code instance_name});</li>
 * <li>{@code mounted/<DG>.properties}: one file per mounted disk group, with its group number and disk paths;</li>
 * <li>{@code .lock}: serializes the instance's operations between processes.</li>
 * </ul>
 */
final class StandInHome {

    static final String HOME_PROPERTY = "asm.standin.home";
    static final String HOME_ENVIRONMENT = "ASM_STANDIN_HOME";
    static final String DEFAULT_HOME = "/var/lib/asm-standin";

    static final String ASM_DISKSTRING = "asm_diskstring";
    static final String ASM_POWER_LIMIT = "asm_power_limit";
    static final String INSTANCE_NAME = "instance_name";

    private static final Map<String, String> DEFAULT_PARAMETERS = new LinkedHashMap<String, String>();
    static {
        DEFAULT_PARAMETERS.put(ASM_DISKSTRING, "");
        DEFAULT_PARAMETERS.put(ASM_POWER_LIMIT, "1");
        DEFAULT_PARAMETERS.put(INSTANCE_NAME, "+ASM");
    }

    private static final String PARAMETERS_FILE = "parameters.properties";
    private static final String MOUNTED_DIRECTORY = "mounted";
    private static final String MOUNT_SUFFIX = ".properties";

    private static final ReentrantLock LOCK = new ReentrantLock();

    /** An action run under the instance lock. */
    interface Action<T> {
        T run() throws IOException;
    }

    /** A mounted disk group: its group number and its disks' paths by disk number. */
    static final class MountRecord {
        final String name;
        final long groupNumber;
        final Map<Integer, String> diskPaths;

        MountRecord(String name, long groupNumber, Map<Integer, String> diskPaths) {
            this.name = name;
            this.groupNumber = groupNumber;
            this.diskPaths = diskPaths;
        }
    }

    private StandInHome() {
    }

    static Path home() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.trim().isEmpty()) {
            home = System.getenv(HOME_ENVIRONMENT);
        }
        if (home == null || home.trim().isEmpty()) {
            home = DEFAULT_HOME;
        }
        return Paths.get(home.trim()).toAbsolutePath();
    }

    /** Runs the action holding the instance lock (a lock of this JVM and a file lock in the home directory). */
    static <T> T locked(Action<T> action) {
        LOCK.lock();
        try {
            if (LOCK.getHoldCount() > 1) {
                return action.run();
            }
            FileChannel channel;
            try {
                Path home = home();
                Files.createDirectories(home);
                channel = FileChannel.open(home.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            } catch (IOException | SecurityException e) {
                // a home that cannot be written holds no state to protect: readers see the defaults
                return action.run();
            }
            try (FileChannel lockChannel = channel; FileLock fileLock = lockChannel.lock()) {
                return action.run();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        } finally {
            LOCK.unlock();
        }
    }

    static String parameter(String name) throws IOException {
        String key = name.trim().toLowerCase(Locale.ROOT);
        return loadProperties(home().resolve(PARAMETERS_FILE)).getProperty(key, DEFAULT_PARAMETERS.get(key));
    }

    /** @return every parameter, the defaults included, by name */
    static Map<String, String> parameters() throws IOException {
        Map<String, String> parameters = new TreeMap<String, String>(DEFAULT_PARAMETERS);
        Properties stored = loadProperties(home().resolve(PARAMETERS_FILE));
        for (String name : stored.stringPropertyNames()) {
            parameters.put(name, stored.getProperty(name));
        }
        return parameters;
    }

    static void setParameter(String name, String value) throws IOException {
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (!DEFAULT_PARAMETERS.containsKey(key)) {
            throw new IllegalArgumentException("unknown parameter " + name + "; known: " + DEFAULT_PARAMETERS.keySet());
        }
        if (ASM_POWER_LIMIT.equals(key)) {
            int limit;
            try {
                limit = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(ASM_POWER_LIMIT + " must be a number: " + value);
            }
            if (limit < 0 || limit > 1024) {
                throw new IllegalArgumentException(ASM_POWER_LIMIT + " must be between 0 and 1024: " + value);
            }
        }
        if (INSTANCE_NAME.equals(key) && value.trim().isEmpty()) {
            throw new IllegalArgumentException(INSTANCE_NAME + " must not be empty");
        }
        Path file = home().resolve(PARAMETERS_FILE);
        Properties properties = loadProperties(file);
        properties.setProperty(key, value.trim());
        storeProperties(file, properties);
    }

    /** @return the mounted disk groups by name */
    static Map<String, MountRecord> mountedDiskGroups() throws IOException {
        Map<String, MountRecord> mounted = new TreeMap<String, MountRecord>();
        Path directory = home().resolve(MOUNTED_DIRECTORY);
        if (!Files.isDirectory(directory)) {
            return mounted;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + MOUNT_SUFFIX)) {
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                String name = fileName.substring(0, fileName.length() - MOUNT_SUFFIX.length());
                Properties properties = loadProperties(file);
                Map<Integer, String> diskPaths = new TreeMap<Integer, String>();
                for (String key : properties.stringPropertyNames()) {
                    if (key.startsWith("disk.")) {
                        diskPaths.put(Integer.valueOf(key.substring("disk.".length())), properties.getProperty(key));
                    }
                }
                mounted.put(name, new MountRecord(name, Long.parseLong(properties.getProperty("group_number")),
                        diskPaths));
            }
        }
        return mounted;
    }

    static void recordMount(MountRecord record) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("group_number", Long.toString(record.groupNumber));
        for (Map.Entry<Integer, String> disk : record.diskPaths.entrySet()) {
            properties.setProperty("disk." + disk.getKey(), disk.getValue());
        }
        Path directory = home().resolve(MOUNTED_DIRECTORY);
        Files.createDirectories(directory);
        storeProperties(directory.resolve(record.name + MOUNT_SUFFIX), properties);
    }

    static void removeMount(String name) throws IOException {
        Files.deleteIfExists(home().resolve(MOUNTED_DIRECTORY).resolve(name + MOUNT_SUFFIX));
    }

    private static Properties loadProperties(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static void storeProperties(Path file, Properties properties) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            properties.store(out, "ASM stand-in");
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
