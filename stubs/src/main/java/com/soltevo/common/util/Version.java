/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.util.Arrays;

/**
 * A dotted version number such as {@code 4.2.0}. Components are compared numerically by their leading digits (a
 * component without leading digits counts as 0); missing trailing components count as 0.
 */
public class Version implements Comparable<Version> {

    private final String version;
    private final int[] components;

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version string is null");
        }
        this.version = version;
        String[] parts = version.trim().split("\\.");
        int[] parsed = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            parsed[i] = leadingNumber(parts[i].trim());
        }
        int length = parsed.length;
        while (length > 0 && parsed[length - 1] == 0) {
            length--;
        }
        this.components = Arrays.copyOf(parsed, length);
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(components.length, other.components.length);
        for (int i = 0; i < length; i++) {
            int mine = i < components.length ? components[i] : 0;
            int theirs = i < other.components.length ? other.components[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    public boolean isLessThan(Version other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterThanOrEqualTo(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && Arrays.equals(components, ((Version) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    /**
     * @return the version string as given
     */
    @Override
    public String toString() {
        return version;
    }
}
