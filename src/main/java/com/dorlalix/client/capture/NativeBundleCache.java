package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Thin path helper for the platform-specific native bundle baked into the
 * DorlaLix JAR (resource: {@code /dorlalix-natives/<platform>.zip}).
 *
 * <p>Layout:
 * <pre>
 *   &lt;config&gt;/dorlalix/javacv-cache/&lt;platform&gt;/&lt;bundle-version&gt;/
 *       bundle.zip      — copy of the embedded zip
 *       sha256          — verification marker
 *       extracted/      — flat set of .so/.dylib/.dll files
 * </pre>
 */
public final class NativeBundleCache {

    /**
     * Resolved once when the class loads, so a config dir that changes later is not picked up
     * until the JVM restarts.
     */
    private static final Path CACHE_ROOT =
            DorlaLixLoaderAdapter.INSTANCE.getConfigDir().resolve("dorlalix").resolve("javacv-cache");

    private NativeBundleCache() {}

    public static Path cacheRoot() { return CACHE_ROOT; }

    public static Path bundleDir(String platform, String bundleVersion) {
        return CACHE_ROOT.resolve(platform).resolve(bundleVersion);
    }

    public static Path bundleZip(String platform, String bundleVersion) {
        return bundleDir(platform, bundleVersion).resolve("bundle.zip");
    }

    public static Path extractedDir(String platform, String bundleVersion) {
        return bundleDir(platform, bundleVersion).resolve("extracted");
    }

    public static Path shaFile(String platform, String bundleVersion) {
        return bundleDir(platform, bundleVersion).resolve("sha256");
    }

    /** A bundle is "usable" when both bundle.zip and the sha file exist and the
     * recorded SHA matches the expected SHA-256. */
    public static boolean isUsable(String platform, String bundleVersion, String expectedSha256) {
        // Any null argument means "not usable" rather than an exception, so callers can pass
        // unresolved values directly.
        if (platform == null || bundleVersion == null || expectedSha256 == null) return false;
        Path sha = shaFile(platform, bundleVersion);
        Path zip = bundleZip(platform, bundleVersion);
        if (!Files.exists(sha) || !Files.exists(zip)) return false;
        try {
            // The stored marker is trimmed and lower-cased, and so is the expected value, so case
            // and a trailing newline never cause a mismatch.
            String stored = Files.readString(sha).trim().toLowerCase(Locale.ROOT);
            return stored.equals(expectedSha256.toLowerCase(Locale.ROOT));
        } catch (IOException e) {
            return false;
        }
    }

    /** Check whether the currently expected bundle version for {@code platform}
     * is installed on disk. Returns that version, or Optional.empty() if it is
     * not installed. */
    public static Optional<String> findInstalledBundle(String platform) {
        if (platform == null) return Optional.empty();
        // Only the version currently expected is checked; older version dirs left on disk are
        // ignored here.
        String expected = NativeDownloader.currentExpectedBundleVersion(platform);
        Path versionDir = bundleDir(platform, expected);
        return looksInstalled(versionDir) ? Optional.of(expected) : Optional.empty();
    }

    /**
     * Unlike isUsable, this never compares the recorded SHA; a marker of any content counts,
     * provided extracted/ holds at least one entry.
     */
    private static boolean looksInstalled(Path versionDir) {
        if (!Files.exists(versionDir.resolve("bundle.zip"))) return false;
        if (!Files.exists(versionDir.resolve("sha256"))) return false;
        Path extracted = versionDir.resolve("extracted");
        if (!Files.isDirectory(extracted)) return false;
        // An extracted/ dir that exists but is empty counts as not installed, so a wiped or
        // interrupted extract is not mistaken for a good one.
        try (Stream<Path> files = Files.list(extracted)) {
            return files.findAny().isPresent();
        } catch (IOException e) {
            return false;
        }
    }

    /** Streaming SHA-256 over a file path. */
    public static String computeSha256(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            // Example: a 32-byte SHA-256 digest becomes 64 lowercase hex characters, two per byte.
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rewrapped so callers only need to handle IOException.
            throw new IOException("SHA-256 unavailable in JVM", e);
        }
    }

    /** Persist the bundle's SHA-256 marker. */
    public static void markVerified(String platform, String bundleVersion, String sha256) throws IOException {
        Path dir = bundleDir(platform, bundleVersion);
        // Creates the version dir first so the marker can be written before bundle.zip or
        // extracted/ exist.
        Files.createDirectories(dir);
        Files.writeString(shaFile(platform, bundleVersion), sha256);
    }

    /** Delete bundle dirs for {@code platform} other than {@code keepVersion}
     * so the cache doesn't grow unbounded. */
    public static void cleanupStaleSiblings(String platform, String keepVersion) {
        if (platform == null || keepVersion == null) return;
        Path platformDir = CACHE_ROOT.resolve(platform);
        if (!Files.isDirectory(platformDir)) return;
        try (Stream<Path> children = Files.list(platformDir)) {
            // Only directories are removed; stray files directly under the platform dir stay in
            // place.
            children
                    .filter(Files::isDirectory)
                    .filter(p -> !p.getFileName().toString().equals(keepVersion))
                    .forEach(p -> {
                        DorlaLixClient.LOGGER.info("[NativeCache] Removing stale bundle: {}", p);
                        deleteRecursively(p);
                    });
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("[NativeCache] Could not enumerate {}: {}", platformDir, e.getMessage());
        }
    }

    /** Delete a single bundle dir including bundle.zip + sha256 + extracted/. */
    public static void clearBundle(String platform, String bundleVersion) {
        Path dir = bundleDir(platform, bundleVersion);
        deleteRecursively(dir);
    }

    /** Delete the entire cache. */
    public static void clearAll() {
        deleteRecursively(CACHE_ROOT);
    }

    private static void deleteRecursively(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Sort reverse so children delete before parent.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                // A failed delete is logged and the walk continues, so one locked file leaves the
                // rest of the tree removed.
                try { Files.deleteIfExists(p); }
                catch (IOException e) { DorlaLixClient.LOGGER.warn("Could not delete {}: {}", p, e.getMessage()); }
            });
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("Could not walk {}: {}", path, e.getMessage());
        }
    }
}
