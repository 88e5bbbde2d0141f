/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.net.InetAddress;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Miscellaneous static helpers.
 */
public final class Utils {

    private static final Pattern NUMERIC_IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private Utils() {
    }

    /**
     * Sleeps; an interruption ends the sleep early and keeps the thread's interrupt flag set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the object's string form, or "" for null
     */
    public static String nullSafeString(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Compares host names case-insensitively; a short name equals its fully qualified forms (the part before the
     * first '.' is compared) unless either name is a numeric IP address.
     */
    public static boolean hostEquals(String host1, String host2) {
        if (host1 == null || host2 == null) {
            return host1 == host2;
        }
        String h1 = host1.trim().toLowerCase(Locale.ROOT);
        String h2 = host2.trim().toLowerCase(Locale.ROOT);
        if (h1.equals(h2)) {
            return true;
        }
        if (isNumericAddress(h1) || isNumericAddress(h2)) {
            return false;
        }
        return shortName(h1).equals(shortName(h2));
    }

    private static boolean isNumericAddress(String host) {
        return NUMERIC_IPV4.matcher(host).matches() || host.indexOf(':') >= 0;
    }

    private static String shortName(String host) {
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    /**
     * @return the fully qualified name of the local host, or "localhost" when it cannot be determined
     */
    public static String getCanonicalLocalHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * @return the name of the local host, or "localhost" when it cannot be determined
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * @return the bytes as lower-case hexadecimal digits
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }
}
