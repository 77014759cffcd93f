package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.sun.jna.Native;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Extracts and loads the LiveKit FFI native shared library for the current platform.
 * The library is bundled in the mod JAR under natives/{platform}/ and
 * extracted to the mod config directory at runtime before being loaded via JNA.
 *
 * <p>Supported platforms:
 * linux-x86_64, linux-aarch64, windows-x86_64, windows-aarch64,
 * macos-x86_64, macos-aarch64.
 */
public final class NativeLoader {

    /**
     * Written only inside synchronized load(), but get() reads it without locking.
     */
    private static LiveKitFfi instance;
    private static boolean loaded = false;

    private NativeLoader() {}

    /**
     * Load the LiveKit FFI native library for the current platform.
     * Extracts it from the JAR into the config directory, then loads it via JNA.
     *
     * @return the loaded LiveKitFfi instance
     * @throws RuntimeException if the platform is unsupported or the library load fails
     */
    public static synchronized LiveKitFfi load() {
        // Once a load has succeeded, every later call returns the same instance. A failed load
        // leaves loaded false, so the next call retries the full extraction.
        if (loaded) {
            return instance;
        }

        String platform = detectPlatform();
        String libName = getLibraryName();

        String resourcePath = "/natives/" + platform + "/" + libName;

        // Extract library to config directory
        Path extractDir = DorlaLixLoaderAdapter.INSTANCE.getConfigDir()
                .resolve("dorlalix")
                .resolve("natives")
                .resolve(platform);

        try {
            Files.createDirectories(extractDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create native lib directory: " + extractDir, e);
        }

        Path libPath = extractDir.resolve(libName);

        // Always overwrite on start to ensure native lib matches the mod JAR
        try (InputStream is = NativeLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new RuntimeException("Native library not found in JAR: " + resourcePath +
                        " — ensure the mod was built with native libraries for " + platform);
            }
            // Overwriting on every start keeps the extracted file the same as the library bundled
            // in the JAR.
            Files.copy(is, libPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // If an older file is already on disk, an extraction I/O error only logs a warning,
            // and that file may not match the JAR. A missing resource is not an IOException, so it
            // still propagates.
            if (!Files.exists(libPath)) {
                throw new RuntimeException("Failed to extract native library to: " + libPath, e);
            }
            DorlaLixClient.LOGGER.warn("Failed to extract native lib (using existing): {}", e.getMessage());
        }

        DorlaLixClient.LOGGER.info("Loading LiveKit FFI native library from: {}", libPath);

        try {
            // An absolute path makes JNA load this exact file rather than searching the system
            // library path.
            instance = Native.load(libPath.toAbsolutePath().toString(), LiveKitFfi.class);
            loaded = true;
            DorlaLixClient.LOGGER.info("LiveKit FFI native library loaded successfully ({})", platform);
            return instance;
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeException("Failed to load native library: " + libPath, e);
        }
    }

    /**
     * Get the already-loaded LiveKit FFI instance.
     *
     * @return the instance, or null if not yet loaded
     */
    public static LiveKitFfi get() {
        return instance;
    }

    /** Returns the platform string, e.g. "linux-x86_64". */
    private static String detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();

        String osName;
        if (os.contains("win")) {
            osName = "windows";
        } else if (os.contains("linux")) {
            osName = "linux";
        } else if (os.contains("mac") || os.contains("darwin")) {
            osName = "macos";
        } else {
            throw new RuntimeException("Unsupported OS: " + os);
        }

        String archName;
        // Both JVM spellings, "amd64" and "x86_64", map to the same directory name, and likewise
        // "arm64" and "aarch64".
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            archName = "x86_64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            archName = "aarch64";
        } else {
            throw new RuntimeException("Unsupported architecture: " + arch);
        }

        return osName + "-" + archName;
    }

    private static String getLibraryName() {
        // Any OS that is not Windows or mac gets the .so name. detectPlatform runs first and has
        // already rejected unsupported systems.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return "livekit_ffi.dll";
        } else if (os.contains("mac") || os.contains("darwin")) {
            return "liblivekit_ffi.dylib";
        } else {
            return "liblivekit_ffi.so";
        }
    }
}
