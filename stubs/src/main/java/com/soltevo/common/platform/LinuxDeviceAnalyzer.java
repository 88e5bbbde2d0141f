/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import com.soltevo.common.execution.ProcessExecutionException;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linux devices, as the kernel describes them in sysfs: a block device is a partition when it has a partition
 * number there (or, for device-mapper, a "partN-" uuid as kpartx makes), a whole disk otherwise. Raw devices are
 * the character devices of the raw driver (/dev/raw/rawN), bound and queried with the {@code raw} command; where
 * that command is missing, raw lookups find nothing.
 */
class LinuxDeviceAnalyzer implements DeviceAnalyzer, ManagedRawDeviceMapper {

    private static final int S_IFMT = 0170000;
    private static final int S_IFBLK = 0060000;
    private static final int S_IFCHR = 0020000;
    private static final int RAW_MAJOR = 162;
    private static final int MAX_RAW_DEVICES = 8192;
    private static final int DEFAULT_BLOCK_SIZE = 512;
    private static final Pattern RAW_DEVICE_PATH = Pattern.compile("/dev/raw/raw(\\d+)");
    private static final Pattern RAW_BINDING = Pattern.compile("(\\S+):\\s+bound to major (\\d+),\\s*minor (\\d+)");
    private static final Pattern DM_PARTITION_UUID = Pattern.compile("part(\\d+)-.*");
    private static final Pattern PARTITION_NAME = Pattern.compile("(.*\\d)p(\\d+)|(.*?)(\\d+)");
    private static final Path SYS_DEV_BLOCK = Paths.get("/sys/dev/block");
    private static final Path SYS_CLASS_BLOCK = Paths.get("/sys/class/block");
    private static final Path PERSISTENT_RAW_RULES = Paths.get("/etc/udev/rules.d/60-raw.rules");

    private final ShellExecutor shellExecutor = ShellExecutorFactory.createShellExecutor();

    @Override
    public DeviceType determineDeviceType(File file) {
        Node node = node(file);
        if (node == null) {
            return DeviceType.NON_DEVICE;
        }
        if (node.block) {
            Path sys = sysfsDir(node);
            return sys != null && partitionNumber(sys) > 0 ? DeviceType.PARTITION : DeviceType.BASE_DEVICE;
        }
        if ((node.major == RAW_MAJOR && node.minor > 0) || RAW_DEVICE_PATH.matcher(canonicalPath(file)).matches()) {
            return DeviceType.RAW_DEVICE;
        }
        return DeviceType.NON_DEVICE;
    }

    @Override
    public int extractPartitionNumber(File partition) {
        Path sys = sysfsDir(node(partition));
        if (sys != null && partitionNumber(sys) > 0) {
            return partitionNumber(sys);
        }
        Matcher matcher = PARTITION_NAME.matcher(partition.getName());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(partition + " is not a partition");
        }
        return Integer.parseInt(matcher.group(2) != null ? matcher.group(2) : matcher.group(4));
    }

    @Override
    public String extractFullDiskPathElement(File partition) {
        Path sys = sysfsDir(node(partition));
        if (sys != null && partitionNumber(sys) > 0) {
            Path base = baseOf(sys);
            if (base != null) {
                return devPath(base);
            }
        }
        Matcher matcher = PARTITION_NAME.matcher(partition.getName());
        if (!matcher.matches() || (matcher.group(3) != null && matcher.group(3).isEmpty())) {
            throw new IllegalArgumentException(partition + " is not a partition");
        }
        String diskName = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
        return new File(partition.getAbsoluteFile().getParentFile(), diskName).getPath();
    }

    @Override
    public File deviceForPartition(File baseDevice, int partitionNumber) {
        Path sys = sysfsDir(node(baseDevice));
        if (sys != null) {
            for (Path child : list(sys)) {
                if (Integer.toString(partitionNumber).equals(readSysfs(child.resolve("partition")))) {
                    return new File(devPath(child));
                }
            }
            for (Path holder : list(sys.resolve("holders"))) {
                Path real = realPath(holder);
                String uuid = real == null ? null : readSysfs(real.resolve("dm/uuid"));
                if (uuid != null && uuid.startsWith("part" + partitionNumber + "-")) {
                    return new File(devPath(real));
                }
            }
        }
        String path = baseDevice.getPath();
        boolean endsWithDigit = !path.isEmpty() && Character.isDigit(path.charAt(path.length() - 1));
        return new File(path + (endsWithDigit ? "p" : "") + partitionNumber);
    }

    @Override
    public RawDeviceMapping lookupMappingByRawDevice(File rawDevice) {
        Map<File, int[]> bindings = rawBindings();
        if (bindings == null) {
            return null;
        }
        String wanted = canonicalPath(rawDevice);
        for (Map.Entry<File, int[]> binding : bindings.entrySet()) {
            if (canonicalPath(binding.getKey()).equals(wanted)) {
                int[] number = binding.getValue();
                Path sys = realPath(SYS_DEV_BLOCK.resolve(number[0] + ":" + number[1]));
                File disk = new File(sys != null ? devPath(sys) : "/dev/block/" + number[0] + ":" + number[1]);
                return new RawDeviceMapping(rawDevice, disk);
            }
        }
        return null;
    }

    @Override
    public RawDeviceMapping lookupMappingByDisk(File disk) {
        Map<File, int[]> bindings = rawBindings();
        Node node = node(disk);
        if (bindings == null || node == null || !node.block) {
            return null;
        }
        for (Map.Entry<File, int[]> binding : bindings.entrySet()) {
            if (binding.getValue()[0] == node.major && binding.getValue()[1] == node.minor) {
                return new RawDeviceMapping(binding.getKey(), disk);
            }
        }
        return null;
    }

    @Override
    public void createAndAddMapping(boolean persist, File disk, File rawDevice) {
        String raw = rawCommand();
        runRaw(new ShellCommand(raw, rawDevice.getPath(), disk.getPath()));
        if (persist) {
            Path sys = sysfsDir(node(disk));
            if (sys == null) {
                throw new IllegalArgumentException(disk + " is not a block device");
            }
            String dmName = readSysfs(sys.resolve("dm/name"));
            String match = dmName != null ? "ENV{DM_NAME}==\"" + dmName + "\"" : "KERNEL==\"" + sys.getFileName() + "\"";
            List<String> rules = readRules(rawDevice);
            rules.add("ACTION==\"add\", " + match + ", RUN+=\"" + raw + " " + rawDevice.getPath() + " %N\"");
            writeRules(rules);
        }
    }

    @Override
    public void removeMapping(RawDeviceMapping mapping) {
        runRaw(new ShellCommand(rawCommand(), mapping.getRawDevice().getPath(), "0", "0"));
        if (Files.exists(PERSISTENT_RAW_RULES)) {
            writeRules(readRules(mapping.getRawDevice()));
        }
    }

    @Override
    public File autoGenerateRawDeviceName(Collection<String> previouslyGeneratedNames) {
        Set<String> taken = new HashSet<String>();
        for (String name : previouslyGeneratedNames) {
            taken.add(new File(name).getAbsolutePath());
        }
        Map<File, int[]> bindings = rawBindings();
        if (bindings != null) {
            for (File bound : bindings.keySet()) {
                taken.add(bound.getAbsolutePath());
            }
        }
        for (int n = 1; n < MAX_RAW_DEVICES; n++) {
            File candidate = new File("/dev/raw/raw" + n);
            if (!taken.contains(candidate.getPath())) {
                return candidate;
            }
        }
        throw new IllegalStateException("All " + (MAX_RAW_DEVICES - 1) + " raw devices are in use");
    }

    /**
     * @return the logical block size of the device (that of its disk for a partition), 512 bytes for a file
     */
    int logicalBlockSize(File device) {
        Path sys = sysfsDir(node(device));
        if (sys == null) {
            return DEFAULT_BLOCK_SIZE;
        }
        if (Files.exists(sys.resolve("partition")) && baseOf(sys) != null) {
            sys = baseOf(sys);
        }
        String size = readSysfs(sys.resolve("queue/logical_block_size"));
        return size == null ? DEFAULT_BLOCK_SIZE : Integer.parseInt(size);
    }

    /** A device node: its kind and device number. */
    private static final class Node {
        final boolean block;
        final int major;
        final int minor;

        Node(boolean block, int major, int minor) {
            this.block = block;
            this.major = major;
            this.minor = minor;
        }
    }

    /**
     * @return the device node the file is (following links), or null when it is not a block or character device
     */
    private static Node node(File file) {
        Path path = file.toPath();
        if (!Files.exists(path)) {
            return null;
        }
        Map<String, Object> attributes;
        try {
            attributes = Files.readAttributes(path, "unix:mode,rdev");
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            return nodeFromNames(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the attributes of " + file, e);
        }
        int type = (Integer) attributes.get("mode") & S_IFMT;
        if (type != S_IFBLK && type != S_IFCHR) {
            return null;
        }
        long rdev = (Long) attributes.get("rdev");
        int major = (int) (((rdev >>> 8) & 0xfffL) | ((rdev >>> 32) & 0xfffff000L));
        int minor = (int) ((rdev & 0xffL) | ((rdev >>> 12) & 0xffffff00L));
        return new Node(type == S_IFBLK, major, minor);
    }

    /** Without the "unix" attribute view: a block device by its sysfs name, a raw device by its path. */
    private static Node nodeFromNames(File file) {
        String canonical = canonicalPath(file);
        String dev = readSysfs(SYS_CLASS_BLOCK.resolve(new File(canonical).getName()).resolve("dev"));
        if (dev != null) {
            String[] number = dev.split(":");
            return new Node(true, Integer.parseInt(number[0]), Integer.parseInt(number[1]));
        }
        Matcher raw = RAW_DEVICE_PATH.matcher(canonical);
        return raw.matches() ? new Node(false, RAW_MAJOR, Integer.parseInt(raw.group(1))) : null;
    }

    private static Path sysfsDir(Node node) {
        return node == null || !node.block ? null : realPath(SYS_DEV_BLOCK.resolve(node.major + ":" + node.minor));
    }

    private static int partitionNumber(Path sys) {
        String number = readSysfs(sys.resolve("partition"));
        if (number != null) {
            return Integer.parseInt(number);
        }
        String uuid = readSysfs(sys.resolve("dm/uuid"));
        Matcher matcher = uuid == null ? null : DM_PARTITION_UUID.matcher(uuid);
        return matcher != null && matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** @return the sysfs directory of the disk that holds the partition of the given sysfs directory */
    private static Path baseOf(Path sys) {
        if (Files.exists(sys.resolve("partition"))) {
            return sys.getParent();
        }
        List<Path> slaves = list(sys.resolve("slaves"));
        return slaves.size() == 1 ? realPath(slaves.get(0)) : null;
    }

    private static String devPath(Path sys) {
        String dmName = readSysfs(sys.resolve("dm/name"));
        if (dmName != null) {
            return "/dev/mapper/" + dmName;
        }
        return "/dev/" + sys.getFileName().toString().replace('!', '/');
    }

    private static String readSysfs(Path path) {
        try {
            return Files.isRegularFile(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static List<Path> list(Path dir) {
        List<Path> entries = new ArrayList<Path>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path entry : stream) {
                    entries.add(entry);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list " + dir, e);
            }
        }
        return entries;
    }

    private static Path realPath(Path path) {
        try {
            return Files.exists(path) ? path.toRealPath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * @return each bound raw device with the major and minor number of its block device; null when the raw command
     *         is not installed
     */
    private Map<File, int[]> rawBindings() {
        String raw = findExecutable("raw");
        if (raw == null) {
            return null;
        }
        Map<File, int[]> bindings = new LinkedHashMap<File, int[]>();
        ShellResult result = shellExecutor.execute(new ShellCommand(raw, "-qa"));
        for (String line : result.getStdOut()) {
            Matcher matcher = RAW_BINDING.matcher(line.trim());
            if (matcher.matches()) {
                bindings.put(new File(matcher.group(1)),
                        new int[] { Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)) });
            }
        }
        return bindings;
    }

    private static String rawCommand() {
        String raw = findExecutable("raw");
        if (raw == null) {
            throw new ProcessExecutionException("The raw command is not installed");
        }
        return raw;
    }

    private void runRaw(ShellCommand command) {
        ShellResult result = shellExecutor.execute(command);
        if (result.isNonZeroExitCode()) {
            throw new ProcessExecutionException("'" + command.getUserFacingCommand() + "' failed with exit code "
                    + result.getExitCode() + ": " + result.allOutAsString());
        }
    }

    /** @return the persistent raw device rules, less those that bind the given raw device */
    private static List<String> readRules(File rawDevice) {
        List<String> kept = new ArrayList<String>();
        if (Files.exists(PERSISTENT_RAW_RULES)) {
            try {
                for (String line : Files.readAllLines(PERSISTENT_RAW_RULES, StandardCharsets.UTF_8)) {
                    if (!line.contains(" " + rawDevice.getPath() + " ")) {
                        kept.add(line);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + PERSISTENT_RAW_RULES, e);
            }
        }
        return kept;
    }

    private static void writeRules(List<String> rules) {
        try {
            Files.createDirectories(PERSISTENT_RAW_RULES.getParent());
            Files.write(PERSISTENT_RAW_RULES, rules, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + PERSISTENT_RAW_RULES, e);
        }
    }

    private static String findExecutable(String name) {
        String path = System.getenv("PATH");
        List<String> dirs = new ArrayList<String>();
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty()) {
                    dirs.add(dir);
                }
            }
        }
        dirs.add("/usr/sbin");
        dirs.add("/sbin");
        dirs.add("/usr/bin");
        dirs.add("/bin");
        for (String dir : dirs) {
            File candidate = new File(dir, name);
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getPath();
            }
        }
        return null;
    }
}
