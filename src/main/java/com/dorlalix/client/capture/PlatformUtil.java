package com.dorlalix.client.capture;

import java.util.Locale;

/**
 * Host OS facts read from the JVM's system properties: the OS family,
 * version and architecture reported to the server, and the platform tests
 * the capture and setup code branches on.
 */
public final class PlatformUtil {

    private PlatformUtil() {}

    /**
     * @return "windows", "macos", "linux" or "unknown". The same substring tests as
     *         {@link CaptureFactory}, so both always agree on the platform.
     */
    public static String getOsFamily() {
        if (isWindows()) return "windows";
        if (isMacOS()) return "macos";
        String os = osName();
        // Linux is tested only after Windows and macOS; any name without "nux" or "nix" gives
        // "unknown".
        if (os.contains("nux") || os.contains("nix")) return "linux";
        return "unknown";
    }

    /** @return the {@code os.version} property, e.g. "10.0" or "14.5"; empty if unset. */
    public static String getOsVersion() {
        return System.getProperty("os.version", "");
    }

    /** @return the {@code os.arch} property as the JVM spells it, e.g. "amd64" or "aarch64". */
    public static String getOsArch() {
        return System.getProperty("os.arch", "");
    }

    public static boolean isWindows() {
        return osName().contains("win");
    }

    public static boolean isMacOS() {
        return osName().contains("mac");
    }

    /**
     * @return the major macOS version (13 for "13.4.1", 10 for "10.15.7"), or 0 when not on
     *         macOS or the version cannot be parsed. A 0 fails every "macOS 13 or later" check.
     */
    public static int getMacOSMajorVersion() {
        if (!isMacOS()) return 0;
        String version = getOsVersion().trim();
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) end++;
        // No leading digit, which includes an empty version string, means 0.
        if (end == 0) return 0;
        try {
            return Integer.parseInt(version.substring(0, end));
        } catch (NumberFormatException e) {
            // Only an absurdly long digit run gets here.
            return 0;
        }
    }

    private static String osName() {
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so the substring
        // tests match on every system.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
