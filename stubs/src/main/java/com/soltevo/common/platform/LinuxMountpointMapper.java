/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a file to the mount point of the file system that holds it: the longest mount point, in the mount table
 * (/proc/self/mounts format), that is a prefix of the file's canonical path. A file that does not exist is mapped
 * through its nearest existing parent.
 */
class LinuxMountpointMapper implements MountpointMapper {

    private final Path mountTable;

    LinuxMountpointMapper(Path mountTable) {
        this.mountTable = mountTable;
    }

    @Override
    public Map<File, File> map(Set<File> files) {
        List<String> mountPoints = readMountPoints();
        Map<File, File> result = new HashMap<File, File>();
        for (File file : files) {
            result.put(file, new File(mountPointOf(canonicalPath(file), mountPoints)));
        }
        return result;
    }

    private static String mountPointOf(String path, List<String> mountPoints) {
        String best = "/";
        for (String mountPoint : mountPoints) {
            boolean holds = path.equals(mountPoint) || path.startsWith(mountPoint.endsWith("/") ? mountPoint : mountPoint + "/");
            if (holds && mountPoint.length() >= best.length()) {
                best = mountPoint;
            }
        }
        return best;
    }

    private static String canonicalPath(File file) {
        Path path = file.toPath().toAbsolutePath().normalize();
        Path missing = null;
        while (path != null && !Files.exists(path)) {
            Path name = path.getFileName();
            missing = missing == null ? name : name.resolve(missing);
            path = path.getParent();
        }
        if (path == null) {
            return "/";
        }
        try {
            Path real = path.toRealPath();
            return (missing == null ? real : real.resolve(missing)).toString();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot resolve " + file, e);
        }
    }

    private List<String> readMountPoints() {
        List<String> lines;
        try {
            // byte for byte: names are decoded after their escapes are
            lines = Files.readAllLines(mountTable, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the mount table " + mountTable, e);
        }
        List<String> mountPoints = new ArrayList<String>();
        for (String line : lines) {
            String[] fields = line.trim().split("[ \t]+");
            if (fields.length >= 2) {
                mountPoints.add(unescape(fields[1]));
            }
        }
        return mountPoints;
    }

    /**
     * Decodes the octal escapes (such as \040 for a space) that the kernel writes in the mount table.
     */
    static String unescape(String field) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && isOctal(field, i + 1)) {
                bytes.write(Integer.parseInt(field.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                bytes.write(c);
            }
        }
        String encoding = System.getProperty("sun.jnu.encoding");
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : Charset.defaultCharset();
        return new String(bytes.toByteArray(), charset);
    }

    private static boolean isOctal(String s, int from) {
        if (from + 3 > s.length()) {
            return false;
        }
        for (int i = from; i < from + 3; i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '7') {
                return false;
            }
        }
        return true;
    }
}
