/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ASM path: {@code +DG} (the disk group's root) or {@code +DG/dir/.../name}. ASM names are case-insensitive, so
 * the path is kept upper-cased.
 */
public class ASMFile {

    private final String diskGroupName;

    /** The path below the disk group, without leading or trailing slash; empty for the disk group's root. */
    private final String pathWithinDiskGroup;

    public ASMFile(String absolutePath) {
        if (absolutePath == null) {
            throw new IllegalArgumentException("no ASM path");
        }
        String path = absolutePath.trim();
        if (path.startsWith("+")) {
            path = path.substring(1);
        }
        List<String> segments = segments(path);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("not an ASM path: " + absolutePath);
        }
        this.diskGroupName = segments.get(0);
        this.pathWithinDiskGroup = String.join("/", segments.subList(1, segments.size()));
    }

    public ASMFile(ASMFile parent, String relativePath) {
        this.diskGroupName = parent.diskGroupName;
        List<String> segments = segments(parent.pathWithinDiskGroup);
        segments.addAll(segments(relativePath == null ? "" : relativePath));
        this.pathWithinDiskGroup = String.join("/", segments);
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (!segment.trim().isEmpty()) {
                segments.add(segment.trim().toUpperCase(Locale.ROOT));
            }
        }
        return segments;
    }

    public String getAbsolutePath() {
        return pathWithinDiskGroup.isEmpty() ? "+" + diskGroupName : "+" + diskGroupName + "/" + pathWithinDiskGroup;
    }

    public String getDiskGroupName() {
        return diskGroupName;
    }

    /** @return the disk group's root, {@code +DG} */
    public ASMFile getDiskGroup() {
        return new ASMFile("+" + diskGroupName);
    }

    public String getPathWithinDiskGroup() {
        return pathWithinDiskGroup;
    }

    /**
     * @return the key of the file with that number: file numbers are unique within a disk group, so the key is the
     *         same for every name (system name or alias) of the file
     */
    public String getUniqueKey(long fileNumber) {
        return diskGroupName + "." + fileNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ASMFile)) {
            return false;
        }
        ASMFile other = (ASMFile) obj;
        return diskGroupName.equals(other.diskGroupName) && pathWithinDiskGroup.equals(other.pathWithinDiskGroup);
    }

    @Override
    public int hashCode() {
        return getAbsolutePath().hashCode();
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }
}
