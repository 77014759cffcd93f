package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

/**
 * Loads native libraries for the JavaCV capture backend at runtime.
 *
 * <p>On Windows and macOS, natives are loaded from the extracted bundle directory.
 * On Linux, nothing is loaded here; native capture goes through libstreamcraft_linux.so.
 *
 * <p>Loading order matters: support libraries are loaded before the javacpp/FFmpeg/OpenCV
 * JNI bridges so the bridges can resolve their dependencies.
 */
public final class JavaCvNativeLoader {

	private JavaCvNativeLoader() {}

	private static volatile boolean loaded;
	private static volatile boolean failed;
	private static volatile String failureReason;
	private static volatile String loadedBundleVersion;

	private static final java.util.concurrent.locks.ReentrantLock loadLock =
			new java.util.concurrent.locks.ReentrantLock();

	/**
	 * Loads all native libraries from the extracted bundle for the current platform.
	 * Idempotent — safe to call multiple times from any thread.
	 *
	 * @param bundleVersion resolved bundle version
	 */
	public static void ensureLoaded(String bundleVersion) {
		// Fast path without the lock: once either flag is set no further attempt is made, so a
		// failure is permanent for the life of the process.
		if (loaded || failed) return;
		loadLock.lock();
		try {
			// Re-checked under the lock because another thread may have finished loading while
			// this one waited.
			if (loaded || failed) return;
			doLoad(bundleVersion);
		} catch (Exception e) {
			failed = true;
			failureReason = e.getMessage();
			DorlaLixClient.LOGGER.error("[JavaCv] native loading failed", e);
		} finally {
			loadLock.unlock();
		}
	}

	/**
	 * Attempts to load natives, waiting at most 200 ms for the load lock.
	 * Returns true if natives are loaded (or were already loaded), false if not ready yet.
	 */
	public static boolean tryEnsureLoaded(String bundleVersion) {
		if (loaded) return true;
		if (failed) return false;

		try {
			if (!loadLock.tryLock(200, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				// Timing out is not a failure; the caller gets false until the other thread's load
				// completes and can poll again.
				return loaded; // another thread is loading, return current state
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		try {
			// Returns false when a previous attempt already failed, since loaded stays false in
			// that case.
			if (loaded || failed) return loaded;
			doLoad(bundleVersion);
			return loaded;
		} catch (Exception e) {
			failed = true;
			failureReason = e.getMessage();
			DorlaLixClient.LOGGER.error("[JavaCv] native loading failed", e);
			return false;
		} finally {
			loadLock.unlock();
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean hasFailed() {
		return failed;
	}

	public static String getFailureReason() {
		return failureReason;
	}

	public static String getLoadedBundleVersion() {
		return loadedBundleVersion;
	}

	/**
	 * Prepends the extracted native bundle directory to {@code jna.library.path}
	 * if the directory exists and is not already on that path.
	 */
	public static void primeJnaLibraryPath(String bundleVersion) {
		try {
			String platform = NativeDownloader.currentPlatform();
			java.nio.file.Path extractedDir = NativeBundleCache.extractedDir(platform, bundleVersion);
			if (!java.nio.file.Files.isDirectory(extractedDir)) return;
			String dirAbs = extractedDir.toAbsolutePath().toString();
			String existing = System.getProperty("jna.library.path", "");
			// Substring check, so a path already containing the directory name anywhere is left
			// unchanged and repeated calls do not keep prepending.
			if (!existing.contains(dirAbs)) {
				System.setProperty("jna.library.path", dirAbs + java.io.File.pathSeparator + existing);
			}
		} catch (Throwable t) {
			DorlaLixClient.LOGGER.warn("[JavaCv] primeJnaLibraryPath failed: {}", t.getMessage());
		}
	}

	private static void doLoad(String bundleVersion) throws Exception {
		String platform = NativeDownloader.currentPlatform();
		boolean isWindows = platform.startsWith("windows");
		boolean isMac = platform.startsWith("macos");
		boolean isLinux = platform.startsWith("linux");

		// Linux: nothing to load from the bundle
		if (isLinux) {
			// Marked loaded without touching the bundle, so callers on Linux always see success
			// here.
			loaded = true;
			loadedBundleVersion = bundleVersion;
			// Linux: native capture goes through libstreamcraft_linux.so
			DorlaLixClient.LOGGER.info("[JavaCv] Linux: skipped (native capture via libstreamcraft_linux.so)");
			return;
		}

		// macOS / Windows: load from extracted bundle
		java.nio.file.Path extractedDir = NativeBundleCache.extractedDir(platform, bundleVersion);
		// Sets failed directly rather than throwing, so the callers' catch blocks do not run and
		// nothing is logged for this case.
		if (!java.nio.file.Files.isDirectory(extractedDir)) {
			failed = true;
			failureReason = "Native bundle not extracted at " + extractedDir;
			return;
		}

		String dirAbs = extractedDir.toAbsolutePath().toString();
		// Prepended so the bundle directory wins over any existing entries; each load attempt adds
		// it again.
		System.setProperty("java.library.path",
				dirAbs + java.io.File.pathSeparator + System.getProperty("java.library.path", ""));
		// Tell JavaCpp the native library path so its loader can resolve jni*
		// bindings from the bundle directory first.
		System.setProperty("org.bytedeco.javacpp.platform.library.path", dirAbs);
		System.setProperty("org.bytedeco.javacpp.pathsfirst", "true");
		System.setProperty("jna.library.path",
				dirAbs + java.io.File.pathSeparator + System.getProperty("jna.library.path", ""));

		// Support libraries — loaded before the javacpp/FFmpeg JNI bridges
		String[] supportLibs = isWindows ? WIN_SUPPORT : MAC_SUPPORT;
		String[] jniLibs = isWindows ? WIN_JNI : MAC_JNI;

		for (String lib : supportLibs) {
			// Support libraries are optional: a missing or unloadable one is only skipped, and its
			// result does not affect success.
			tryLoad(extractedDir, lib, false);
		}

		// JNI bridge libraries
		int loadedJni = 0;
		for (String lib : jniLibs) {
			if (tryLoad(extractedDir, lib, false)) loadedJni++;
		}

		// Success needs at least one JNI bridge, not all of them; a partial load still counts as
		// loaded.
		if (loadedJni == 0) {
			failed = true;
			failureReason = "No JNI libraries loaded from " + extractedDir;
			return;
		}

		loaded = true;
		loadedBundleVersion = bundleVersion;
		DorlaLixClient.LOGGER.info("[JavaCv] natives loaded ({}/{} JNI bridges from {})",
				loadedJni, jniLibs.length, platform);
	}

	/**
	 * The required flag only controls the missing-file warning; a required library that is absent
	 * still just returns false.
	 */
	private static boolean tryLoad(java.nio.file.Path dir, String filename, boolean required) {
		java.nio.file.Path file = dir.resolve(filename);
		if (!java.nio.file.Files.exists(file)) {
			if (required) DorlaLixClient.LOGGER.warn("[JavaCv] missing required native: {}", filename);
			return false;
		}
		try {
			// System.load needs an absolute path, unlike System.loadLibrary.
			System.load(file.toAbsolutePath().toString());
			return true;
		} catch (UnsatisfiedLinkError e) {
			DorlaLixClient.LOGGER.warn("[JavaCv] could not load {}: {}", filename, e.getMessage());
			return false;
		}
	}

	// ── Platform-specific library lists ─────────────────────────────────────

	private static final String[] MAC_SUPPORT = {
		"libatomic.1.dylib",
		"libgcc_s.1.dylib", "libgcc_s.1.1.dylib",
		"libgfortran.5.dylib", "libquadmath.0.dylib",
		"libopenblas.0.dylib",
		"libavutil.59.dylib", "libswresample.5.dylib",
		"libavcodec.61.dylib", "libswscale.8.dylib",
		"libavformat.61.dylib", "libavdevice.61.dylib", "libavfilter.10.dylib",
		// OpenCV
		"libopencv_core.410.dylib", "libopencv_imgproc.410.dylib", "libopencv_imgcodecs.410.dylib",
		"libopencv_videoio.410.dylib"
	};

	private static final String[] MAC_JNI = {
		"libjnijavacpp.dylib",
		"libjniopenblas_nolapack.dylib", "libjniopenblas.dylib",
		"libjniavutil.dylib", "libjniswresample.dylib",
		"libjniavcodec.dylib", "libjniswscale.dylib",
		"libjniavformat.dylib", "libjniavdevice.dylib", "libjniavfilter.dylib",
		"libjniopencv_core.dylib", "libjniopencv_imgproc.dylib", "libjniopencv_imgcodecs.dylib",
		"libjniopencv_videoio.dylib"
	};

	private static final String[] WIN_SUPPORT = {
		"libomp140.x86_64.dll", "vcomp140.dll",
		"libopenblas.dll",
		"avutil-59.dll", "swresample-5.dll",
		"avcodec-61.dll", "swscale-8.dll",
		"avformat-61.dll", "avdevice-61.dll", "avfilter-10.dll",
		// OpenCV
		"opencv_core4100.dll", "opencv_imgproc4100.dll", "opencv_imgcodecs4100.dll"
	};

	private static final String[] WIN_JNI = {
		"jnijavacpp.dll",
		"jniopenblas_nolapack.dll", "jniopenblas.dll",
		"jniavutil.dll", "jniswresample.dll",
		"jniavcodec.dll", "jniswscale.dll",
		"jniavformat.dll", "jniavdevice.dll", "jniavfilter.dll",
		"jniopencv_core.dll", "jniopencv_imgproc.dll", "jniopencv_imgcodecs.dll"
	};
}
