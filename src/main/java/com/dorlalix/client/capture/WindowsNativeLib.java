package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.Locale;

/**
 * JNA binding to the Windows build's native capture library
 * ({@code dorlalix_windows.dll}).
 *
 * <p>The DLL ships in the Windows native bundle; on first use it is
 * extracted to the on-disk cache by {@link NativeDownloader#extractToCache}
 * and loaded through JNA. When it cannot be loaded (or on other platforms)
 * {@link #available()} returns {@code false} and {@link CaptureFactory}
 * falls back to the JNA/GDI screen path and the JavaCV webcam path.
 */
public interface WindowsNativeLib extends Library {

    /** Success return code of the native exports; any other value is a failure. */
    int RC_OK = 0;

    /** Returns the library's version string. */
    String dorlalix_windows_version();

    // -- Webcam -----------------------------------------------------------------------------

    int dorlalix_webcam_get_device_count();

    /** Copies the stable device id and the human-readable name of the device at
     *  {@code deviceIndex} into the caller-owned buffers as NUL-terminated UTF-8.
     *  @return {@link #RC_OK} on success. */
    int dorlalix_webcam_get_device_info(
            int deviceIndex,
            byte[] idBuffer, int idBufferSize,
            byte[] nameBuffer, int nameBufferSize);

    /** Opens and starts the device with id {@code deviceId} with the requested
     *  resolution and frame rate.
     *  @return {@link #RC_OK} on success, otherwise an RC code
     *          (see {@link CaptureFailureReason#fromRc}). */
    int dorlalix_webcam_start(String deviceId, int width, int height, int fps);

    /**
     * WindowsWebcamCaptureNative.stop calls this after joining the pump thread and ignores the
     * return value.
     */
    int dorlalix_webcam_stop();

    /** Drains the most recent frame into {@code buffer}.
     *  @return number of bytes written, or {@code <= 0} if no frame was drained. */
    int dorlalix_webcam_drain_frame(
            Pointer buffer, int bufferSize,
            IntByReference outWidth, IntByReference outHeight);

    // -- Screen -----------------------------------------------------------------------------

    /**
     * Returns a C int used as a boolean: 1 when native screen capture works on this system (the
     * OS and GPU driver support it), so {@link CaptureFactory} can prefer it over GDI.
     */
    int dorlalix_screen_is_supported();

    /**
     * A count of 0 or less makes WindowsScreenCaptureNative report no monitors.
     */
    int dorlalix_screen_get_display_count();

    /**
     * Fills the out-references with the display's desktop position and size and copies its name
     * into the caller-owned buffer.
     */
    int dorlalix_screen_get_display_info(
            int displayIndex,
            IntByReference outX, IntByReference outY,
            IntByReference outW, IntByReference outH,
            byte[] nameBuffer, int nameBufferSize);

    /** Starts capturing display {@code displayIndex}; {@code width}, {@code height} and
     *  {@code fps} are the requested values.
     *  @return {@link #RC_OK} on success, otherwise an RC code. */
    int dorlalix_screen_start(int displayIndex, int width, int height, int fps);

    /**
     * Called on close or when another display is chosen; the caller ignores the result and marks
     * the stream stopped even if the call throws.
     */
    int dorlalix_screen_stop();

    /** Drains the most recent BGRA frame into {@code buffer}. Same return
     *  contract as {@link #dorlalix_webcam_drain_frame}. */
    int dorlalix_screen_drain_frame(
            Pointer buffer, int bufferSize,
            IntByReference outWidth, IntByReference outHeight);

    // -- Holder + accessors --------------------------------------------------------------

    /** Initialization-on-demand holder: {@link Holder} is only loaded on first
     *  use of {@link #get()}, {@link #available()} or {@link #loadError()}, so
     *  plain class loading of {@link WindowsNativeLib} stays free of side effects. */
    final class Holder {
        /**
         * Null when the library could not be loaded or the OS is not Windows; available() checks
         * exactly this.
         */
        static final WindowsNativeLib INSTANCE;
        /**
         * Holds the failure message; stays null on success and on non-Windows hosts.
         */
        static final String LOAD_ERROR;

        static {
            // Both stay null on non-Windows hosts, so available() is false and loadError() is null
            // there.
            WindowsNativeLib lib = null;
            String err = null;
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // This is the same lowercase "win" test as PlatformUtil.isWindows, so both agree on
            // the host.
            if (os.contains("win")) {
                try {
                    // The same version string goes to extraction and to the JNA path setup, so
                    // both steps work on one bundle version.
                    String ver = NativeDownloader.currentExpectedBundleVersion(
                            NativeDownloader.currentPlatform());
                    // Extraction and path priming must both finish before Native.load so JNA can
                    // find the file.
                    NativeDownloader.extractToCache(ver);
                    JavaCvNativeLoader.primeJnaLibraryPath(ver);
                    // JNA maps the short name to dorlalix_windows.dll.
                    lib = Native.load("dorlalix_windows", WindowsNativeLib.class);
                    // Calling an export right after load makes a missing or mismatched library
                    // fail here rather than at first real use.
                    String libVer = lib.dorlalix_windows_version();
                    DorlaLixClient.LOGGER.info(
                            "[WindowsNative] loaded dorlalix_windows.dll v{}", libVer);
                } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                    // The error comes from Native.load or from the first export call; its message
                    // is what loadError() returns.
                    err = e.getMessage();
                    DorlaLixClient.LOGGER.warn(
                            "[WindowsNative] .dll not loadable: {}", err);
                    lib = null;
                } catch (Throwable t) {
                    // Any other failure is caught too, so a load problem never escapes the static
                    // initialiser as an ExceptionInInitializerError.
                    err = t.getMessage();
                    DorlaLixClient.LOGGER.warn(
                            "[WindowsNative] unexpected load failure: {}", err);
                    lib = null;
                }
            }
            // Assigned exactly once. A failed load is never retried in this JVM, because the
            // static initialiser runs only once.
            INSTANCE = lib;
            LOAD_ERROR = err;
        }

        private Holder() {}
    }

    static boolean available() {
        // The first call runs the one-time load, including extraction, so it can take noticeably
        // longer than later calls.
        return Holder.INSTANCE != null;
    }

    /** Null when loading failed, so callers check available() before calling through it. */
    static WindowsNativeLib get() {
        return Holder.INSTANCE;
    }

    /** Load failure message, or null if loaded (or not on Windows). */
    static String loadError() {
        return Holder.LOAD_ERROR;
    }
}
