package com.dorlalix.client.capture;

import com.dorlalix.DorlaLixNatives;
import com.dorlalix.client.DorlaLixClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the bundled JavaCV native bundle out of the DorlaLix JAR
 * (resource {@code /dorlalix-natives/<platform>.zip}) into the on-disk
 * cache, extracts it, and hands the resulting directory to
 * {@link JavaCvNativeLoader}.
 *
 * <p>There is no runtime download. If the JAR doesn't carry the resource for
 * the runtime platform, the failure is surfaced via
 * {@link NativeDownloadState}.
 *
 * <p>Cache dir is per-(platform, bundle-version): bumping the bundle
 * version invalidates the cache and triggers a re-extract.
 */
public final class NativeDownloader {

    private static final int BUFFER_SIZE = 64 * 1024;

    private NativeDownloader() {}

    /** Token identifying the JavaCV bundle that should be loaded into this JVM,
     * sourced from {@code DorlaLixNatives}. */
    public static String currentExpectedBundleVersion(String platform) {
        // Both NativeBundleCache.findInstalledBundle and callers here take the version from this
        // one source, so they agree on which dir to check.
        return DorlaLixNatives.expectedFor(platform);
    }

    /** Synchronous extract + load. */
    public static void extractFromJar(String bundleVersion) {
        // Loading runs only after a successful extract; on failure the reason is already recorded
        // in NativeDownloadState.
        if (extractToCache(bundleVersion)) {
            JavaCvNativeLoader.ensureLoaded(bundleVersion);
        }
    }

    /** Extract the JAR-embedded zip into the cache. Returns {@code true} on
     * success. Re-running on an already-extracted bundle just confirms the
     * cache exists. */
    public static boolean extractToCache(String bundleVersion) {
        String platform = currentPlatform();
        // "unknown" is the fallback from currentPlatform, which has no resource to extract.
        if ("unknown".equals(platform)) {
            NativeDownloadState.fail("Unknown platform: " + System.getProperty("os.name"));
            return false;
        }
        Path zipPath = NativeBundleCache.bundleZip(platform, bundleVersion);
        Path extractedDir = NativeBundleCache.extractedDir(platform, bundleVersion);

        // Fast path: cache already populated for this bundle version.
        if (Files.exists(NativeBundleCache.shaFile(platform, bundleVersion))
                && Files.isDirectory(extractedDir)) {
            NativeDownloadState.markPreInstalled(platform, bundleVersion);
            return true;
        }

        // Size is passed as 0 because the resource is read from the JAR and has no known download
        // length.
        NativeDownloadState.beginDownload(platform, bundleVersion, 0L);
        NativeDownloadState.setStage(NativeDownloadState.Stage.EXTRACTING);

        String resourcePath = "/dorlalix-natives/" + platform + ".zip";
        long startNanos = System.nanoTime();
        try (InputStream in = NativeDownloader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                NativeDownloadState.fail("Bundled natives missing: " + resourcePath
                        + " (runtime is " + platform + " — wrong platform variant installed?)");
                return false;
            }
            // Copy the embedded zip out of the JAR into the cache.
            Files.createDirectories(zipPath.getParent());
            // REPLACE_EXISTING overwrites a bundle.zip left by an earlier, unfinished run.
            Files.copy(in, zipPath, StandardCopyOption.REPLACE_EXISTING);

            // Wipe stale extracted entries before unzipping so we never end
            // up with a half-replaced native set.
            extractZip(zipPath, extractedDir);

            // Write an (empty) marker so the fast path recognises the cache.
            NativeBundleCache.markVerified(platform, bundleVersion, "");

            // Runs only after this version is in place, so removing other version dirs never
            // leaves the platform with no bundle.
            NativeBundleCache.cleanupStaleSiblings(platform, bundleVersion);

            long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
            DorlaLixClient.LOGGER.info("[NativeExtract] Bundle ready (bundle={}, {}ms)",
                    bundleVersion, elapsedMs);
            NativeDownloadState.setStage(NativeDownloadState.Stage.DONE);
            return true;
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("[NativeExtract] failed", e);
            // Some exceptions carry no message; the class name is used so the failure text is
            // never null.
            NativeDownloadState.fail(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return false;
        }
    }

    static void extractZip(Path zipPath, Path destDir) throws Exception {
        // Clearing destDir first keeps files from an earlier extract out of the new set.
        if (Files.exists(destDir)) {
            try (Stream<Path> walk = Files.walk(destDir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.deleteIfExists(p); } catch (Exception ignored) { /* best-effort */ }
                });
            }
        }
        Files.createDirectories(destDir);
        try (InputStream in = Files.newInputStream(zipPath);
             ZipInputStream zin = new ZipInputStream(in)) {
            byte[] buf = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Flatten: only the entry's file name is kept.
                Path out = destDir.resolve(Paths.get(entry.getName()).getFileName());
                try (OutputStream o = Files.newOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
                }
            }
        }
    }

    public static String currentPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            // Any "arm" arch on macOS maps to arm64; everything else on macOS is treated as
            // x86_64.
            return (arch.contains("aarch64") || arch.contains("arm"))
                    ? "macos-arm64" : "macos-x86_64";
        }
        // Linux or Unix-like OS: an ARM arch maps to aarch64, everything else to x86_64.
        if (os.contains("nux") || os.contains("nix")) {
            return (arch.contains("aarch64") || arch.contains("arm"))
                    ? "linux-aarch64" : "linux-x86_64";
        }
        if (os.contains("win")) return "windows-x86_64";
        return "unknown";
    }
}
