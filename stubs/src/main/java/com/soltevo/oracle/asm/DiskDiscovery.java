/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.platform.asmlib.ASMLib;
import com.soltevo.oracle.platform.asmlib.ASMLibException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Finds the disks that the ASM disk string ({@code asm_diskstring}) matches. The disk string is a comma-separated
 * list of patterns: file globs ({@code /mnt/data/asm/*.dsk}; {@code *}, {@code ?}, {@code [..]}, {@code {..}} and
 * {@code **} as in {@link java.nio.file.FileSystem#getPathMatcher}) and ASMLib patterns ({@code ORCL:*}). An empty
 * disk string means the stand-in's default: {@code <mount point>/asm/*.dsk} for every mounted file system, and
 * {@code ORCL:*}.
 */
final class DiskDiscovery {

    static final String ASMLIB_PREFIX = "ORCL:";

    private static final String DEFAULT_DIRECTORY = "asm";
    private static final String DEFAULT_SUFFIX = ".dsk";
    private static final String MOUNTS = "/proc/mounts";

    /** A disk found: its path as ASM reports it, and its header. */
    static final class Disk {
        final String path;
        final ASMDiskHeader header;

        Disk(String path, ASMDiskHeader header) {
            this.path = path;
            this.header = header;
        }

        File getDevice() {
            return header.getDisk();
        }
    }

    private DiskDiscovery() {
    }

    /** @return the stand-in ASM disks that the disk string matches, sorted by path */
    static List<Disk> discover(String diskString) {
        Map<String, File> candidates = new TreeMap<String, File>();
        List<String> patterns = patterns(diskString);
        if (patterns.isEmpty()) {
            for (Path mountPoint : mountPoints()) {
                listDefaultDisks(mountPoint.resolve(DEFAULT_DIRECTORY), candidates);
            }
            listASMLibDisks("*", candidates);
        }
        for (String pattern : patterns) {
            if (pattern.startsWith(ASMLIB_PREFIX)) {
                listASMLibDisks(pattern.substring(ASMLIB_PREFIX.length()), candidates);
            } else {
                listFiles(pattern, candidates);
            }
        }
        List<Disk> disks = new ArrayList<Disk>();
        Set<Object> fileKeys = new HashSet<Object>();
        for (Map.Entry<String, File> candidate : candidates.entrySet()) {
            ASMDiskHeader header = new ASMDiskHeader(candidate.getValue());
            Object fileKey = fileKey(candidate.getValue());
            if (header.read() && (fileKey == null || fileKeys.add(fileKey))) {
                disks.add(new Disk(candidate.getKey(), header));
            }
        }
        return disks;
    }

    /** @return what tells the file apart from others (device and inode), null if unknown */
    static Object fileKey(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** @return the stand-in ASM disk at that path ({@code ORCL:<label>} or a file), null if it is none */
    static Disk disk(String path) {
        File device;
        if (path.startsWith(ASMLIB_PREFIX)) {
            try {
                device = new ASMLib().queryDisk(path.substring(ASMLIB_PREFIX.length()));
            } catch (ASMLibException e) {
                return null;
            }
        } else {
            device = new File(path);
        }
        ASMDiskHeader header = new ASMDiskHeader(device);
        return header.read() ? new Disk(path, header) : null;
    }

    /** @return the path as discovery reports it: {@code ORCL:<label>} or an absolute, normalized file path */
    static String normalize(String path) {
        if (path.startsWith(ASMLIB_PREFIX)) {
            return ASMLIB_PREFIX + path.substring(ASMLIB_PREFIX.length()).trim().toUpperCase(java.util.Locale.ROOT);
        }
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    /** @return whether the disk string matches the path (which need not exist) */
    static boolean matches(String diskString, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        List<String> patterns = patterns(diskString);
        if (patterns.isEmpty()) {
            if (path.startsWith(ASMLIB_PREFIX)) {
                return !path.substring(ASMLIB_PREFIX.length()).isEmpty();
            }
            Path file = Paths.get(path).toAbsolutePath().normalize();
            Path directory = file.getParent();
            return file.getFileName() != null && file.getFileName().toString().endsWith(DEFAULT_SUFFIX)
                    && directory != null && directory.getFileName() != null
                    && DEFAULT_DIRECTORY.equals(directory.getFileName().toString())
                    && directory.getParent() != null && mountPoints().contains(directory.getParent());
        }
        for (String pattern : patterns) {
            if (pattern.startsWith(ASMLIB_PREFIX)) {
                if (path.startsWith(ASMLIB_PREFIX) && !path.substring(ASMLIB_PREFIX.length()).isEmpty()
                        && labelMatcher(pattern.substring(ASMLIB_PREFIX.length()))
                                .matches(Paths.get(path.substring(ASMLIB_PREFIX.length())))) {
                    return true;
                }
            } else if (!path.startsWith(ASMLIB_PREFIX)) {
                Path file = Paths.get(path).toAbsolutePath().normalize();
                if (FileSystems.getDefault().getPathMatcher("glob:" + pattern).matches(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> patterns(String diskString) {
        List<String> patterns = new ArrayList<String>();
        if (diskString != null) {
            for (String pattern : diskString.split(",")) {
                if (!pattern.trim().isEmpty()) {
                    patterns.add(pattern.trim());
                }
            }
        }
        return patterns;
    }

    private static void listDefaultDisks(Path directory, Map<String, File> candidates) {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + DEFAULT_SUFFIX)) {
            for (Path file : files) {
                if (!Files.isDirectory(file)) {
                    candidates.put(file.toString(), file.toFile());
                }
            }
        } catch (IOException | SecurityException e) {
            // an unreadable directory holds no disk that can be discovered
        }
    }

    private static void listASMLibDisks(String labelGlob, Map<String, File> candidates) {
        ASMLib asmLib = new ASMLib();
        PathMatcher matcher = labelMatcher(labelGlob);
        try {
            for (String label : asmLib.listDisks()) {
                if (matcher.matches(Paths.get(label))) {
                    candidates.put(ASMLIB_PREFIX + label, asmLib.queryDisk(label));
                }
            }
        } catch (ASMLibException e) {
            // no ASMLib disks can be discovered
        }
    }

    private static PathMatcher labelMatcher(String labelGlob) {
        return FileSystems.getDefault().getPathMatcher("glob:" + labelGlob.toUpperCase(java.util.Locale.ROOT));
    }

    private static void listFiles(String pattern, Map<String, File> candidates) {
        String absolute = pattern.startsWith("/") ? pattern : Paths.get("").toAbsolutePath() + "/" + pattern;
        String[] segments = absolute.split("/");
        StringBuilder base = new StringBuilder("/");
        int first = 0;
        while (first < segments.length && !hasGlob(segments[first])) {
            if (!segments[first].isEmpty()) {
                base.append(base.length() > 1 ? "/" : "").append(segments[first]);
            }
            first++;
        }
        Path basePath = Paths.get(base.toString());
        if (first == segments.length) {
            if (Files.exists(basePath) && !Files.isDirectory(basePath)) {
                candidates.put(basePath.normalize().toString(), basePath.toFile());
            }
            return;
        }
        int depth = 0;
        for (int i = first; i < segments.length; i++) {
            if (segments[i].contains("**")) {
                depth = Integer.MAX_VALUE;
                break;
            }
            depth++;
        }
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + absolute);
        final Set<Path> found = new LinkedHashSet<Path>();
        try {
            Files.walkFileTree(basePath, EnumSet.noneOf(java.nio.file.FileVisitOption.class), depth,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                            if (!attributes.isDirectory() && matcher.matches(file)) {
                                found.add(file);
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException e) {
                            return FileVisitResult.CONTINUE;
                        }
                    });
        } catch (IOException | SecurityException e) {
            // nothing below an unreadable base
        }
        for (Path file : found) {
            candidates.put(file.normalize().toString(), file.toFile());
        }
    }

    private static boolean hasGlob(String segment) {
        return segment.contains("*") || segment.contains("?") || segment.contains("[") || segment.contains("{")
                || segment.contains("\\");
    }

    /** @return the mount points of the mounted file systems (from /proc/mounts), automount points excepted */
    static Set<Path> mountPoints() {
        Set<Path> mountPoints = new LinkedHashSet<Path>();
        try {
            for (String line : Files.readAllLines(Paths.get(MOUNTS), StandardCharsets.UTF_8)) {
                String[] fields = line.split(" ");
                if (fields.length >= 3 && !"autofs".equals(fields[2])) {
                    mountPoints.add(Paths.get(unescape(fields[1])).normalize());
                }
            }
        } catch (IOException | RuntimeException e) {
            mountPoints.add(Paths.get("/"));
        }
        return mountPoints;
    }

    // /proc/mounts writes space, tab, newline and backslash as octal escapes
    private static String unescape(String field) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 4 <= field.length() && field.substring(i + 1, i + 4).matches("[0-7]{3}")) {
                text.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
