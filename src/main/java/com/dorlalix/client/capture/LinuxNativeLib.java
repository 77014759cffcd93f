package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.Locale;

/**
 * JNA binding to the native shared library {@code libstreamcraft_linux.so}.
 *
 * <p>On Linux the library is extracted to an on-disk cache by
 * {@link NativeDownloader#extractToCache} and loaded through JNA on first use.
 * When it cannot be loaded (or on other platforms) {@link #available()}
 * returns {@code false}.
 */
public interface LinuxNativeLib extends Library {

    /**
     * Return codes shared by the native exports; RC_OK is zero and any other value is a failure.
     */
    int RC_OK             = 0;
    /** A host library the call needed (e.g. libdbus or libpipewire) is missing. */
    int RC_UNAVAILABLE    = 1;
    /** Device path not found. */
    int RC_NO_DEVICE      = 2;
    /** Permission denied for the device or screen share. */
    int RC_PERMISSION     = 3;
    /** Device is in use by another process. */
    int RC_BUSY           = 4;
    /** User cancelled the portal picker. */
    int RC_USER_DECLINED  = 5;
    int RC_INVALID_ARG    = 10;
    int RC_NO_DBUS        = 11;
    int RC_NOT_STARTED    = 12;
    /** No usable pixel format for this device. */
    int RC_BAD_FORMAT     = 13;
    int RC_OTHER          = 99;

    /** Returns the library's version string. */
    String dorlalix_linux_version();

    // -- Webcam (V4L2) ----------------------------------------------------------------------

    int dorlalix_webcam_get_device_count();

    /** Copies the device path and the human-readable name of the device at
     *  {@code deviceIndex} into the caller-owned buffers as NUL-terminated UTF-8.
     *  @return {@link #RC_OK} on success. */
    int dorlalix_webcam_get_device_info(
            int deviceIndex,
            byte[] idBuffer, int idBufferSize,
            byte[] nameBuffer, int nameBufferSize);

    /** Opens and starts the V4L2 device at {@code devicePath} with the
     *  requested resolution and frame rate.
     *  @return {@link #RC_OK} on success, otherwise an RC code. */
    int dorlalix_webcam_start(String devicePath, int width, int height, int fps);

    /**
     * Each stop export returns an RC code.
     */
    int dorlalix_webcam_stop();

    /** Drains the most recent frame into {@code buffer}.
     *  @return number of bytes written, or {@code <= 0} if no frame was drained. */
    int dorlalix_webcam_drain_frame(
            Pointer buffer, int bufferSize,
            IntByReference outWidth, IntByReference outHeight);

    /**
     * Returns a C int used as a boolean.
     */
    int dorlalix_webcam_is_running();

    long dorlalix_webcam_get_frame_counter();

    // -- Screen (xdg-desktop-portal + PipeWire) --------------------------------------------

    int dorlalix_screen_init_portal();

    /**
     * Counts displays available to the portal session.
     */
    int dorlalix_screen_get_display_count();

    /**
     * Fills the out-references with the display's position and size and copies its name into the
     * caller-owned buffer.
     */
    int dorlalix_screen_get_display_info(
            int displayIndex,
            IntByReference outX, IntByReference outY,
            IntByReference outW, IntByReference outH,
            byte[] nameBuffer, int nameBufferSize);

    /** Starts the portal screen-capture session. {@code width}, {@code height}
     *  and {@code fps} are the requested values.
     *  @return {@link #RC_OK} on success, otherwise an RC code. */
    int dorlalix_screen_start(int source, int width, int height, int fps);

    /**
     * Ends the portal session.
     */
    int dorlalix_screen_stop();

    /** Drains the most recent frame into {@code buffer}. Same return
     *  contract as {@link #dorlalix_webcam_drain_frame}. */
    int dorlalix_screen_drain_frame(
            Pointer buffer, int bufferSize,
            IntByReference outWidth, IntByReference outHeight);

    /** Copies the session's current {@code restore_token} as UTF-8 into
     *  {@code tokenBuffer}.
     *  @return positive bytes written, or {@code 0} if there is no token. */
    int dorlalix_screen_get_restore_token(byte[] tokenBuffer, int tokenBufferSize);

    /** Seeds the restore_token used by the next dorlalix_screen_start() call. */
    int dorlalix_screen_set_restore_token(String token);

    // -- Audio (system mix + per-application) ---------------------------------------------

    int dorlalix_audio_enumerate_sources(byte[] buffer, int bufferSize);

    /**
     * Source ids come from the list written by dorlalix_audio_enumerate_sources.
     */
    int dorlalix_audio_start(String sourceId);

    int dorlalix_audio_stop();

    /** Drains captured PCM into {@code buffer}. Returns bytes written. */
    int dorlalix_audio_drain(Pointer buffer, int bufferSize);

    int dorlalix_audio_get_sample_rate();

    int dorlalix_audio_get_channels();

    /**
     * Returns a code identifying the active audio backend.
     */
    int dorlalix_audio_get_backend();

    // -- Audio playback -------------------------------------------------------------------

    int dorlalix_audio_play_open(int sampleRate, int channels);

    /**
     * playbackId is the handle returned by dorlalix_audio_play_open.
     */
    int dorlalix_audio_play_write(int playbackId, byte[] samples, int byteCount);

    int dorlalix_audio_play_pending(int playbackId);

    int dorlalix_audio_play_close(int playbackId);

    int dorlalix_audio_play_get_backend();

    // -- Mic ------------------------------------------------------------------------------

    int dorlalix_mic_start(String sourceId);

    int dorlalix_mic_stop();

    int dorlalix_mic_drain(Pointer buffer, int bufferSize);

    int dorlalix_mic_get_sample_rate();

    int dorlalix_mic_get_channels();

    int dorlalix_mic_get_backend();

    int dorlalix_mic_get_device_count();

    int dorlalix_mic_get_device_info(
            int deviceIndex,
            byte[] idBuffer, int idBufferSize,
            byte[] nameBuffer, int nameBufferSize);

    // -- Holder + accessors --------------------------------------------------------------

    /** Initialization-on-demand holder: {@link Holder} is only loaded on first
     *  use of {@link #get()}, {@link #available()} or {@link #loadError()}, so
     *  plain class loading of {@link LinuxNativeLib} stays free of side effects. */
    final class Holder {
        /**
         * Null when the library could not be loaded or the OS is not Linux/Unix; available()
         * checks exactly this.
         */
        static final LinuxNativeLib INSTANCE;
        /**
         * Holds the failure message; stays null on success and on non-Linux hosts.
         */
        static final String LOAD_ERROR;

        static {
            LinuxNativeLib lib = null;
            String err = null;
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Matches "linux" via "nux" and other Unix names via "nix"; every other OS skips
            // loading.
            if (os.contains("nux") || os.contains("nix")) {
                try {
                    // The cached library version; it must match what the extractor and the JNA
                    // path priming expect.
                    String ver = "0.12.1";
                    // Extraction and path priming must both finish before Native.load so JNA can
                    // find the file.
                    NativeDownloader.extractToCache(ver);
                    JavaCvNativeLoader.primeJnaLibraryPath(ver);
                    // JNA maps the short name to libstreamcraft_linux.so.
                    lib = Native.load("dorlalix_linux", LinuxNativeLib.class);
                    // Calling an export right after load makes a missing or mismatched library
                    // fail here rather than at first real use.
                    String libVer = lib.dorlalix_linux_version();
                    DorlaLixClient.LOGGER.info(
                            "[LinuxNative] loaded libstreamcraft_linux.so v{}", libVer);
                } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                    err = e.getMessage();
                    DorlaLixClient.LOGGER.warn(
                            "[LinuxNative] .so not loadable: {}", err);
                    lib = null;
                } catch (Throwable t) {
                    // Any other failure is caught too, so a load problem never escapes the static
                    // initialiser as an ExceptionInInitializerError.
                    err = t.getMessage();
                    DorlaLixClient.LOGGER.warn(
                            "[LinuxNative] unexpected load failure: {}", err);
                    lib = null;
                }
            }
            INSTANCE = lib;
            LOAD_ERROR = err;
        }

        /**
         * Static holder only; never instantiated.
         */
        private Holder() {}
    }

    static boolean available() {
        // Its first call runs the loading attempt; afterwards the result is fixed for the life of
        // the JVM.
        return Holder.INSTANCE != null;
    }

    static LinuxNativeLib get() {
        return Holder.INSTANCE;
    }

    static String loadError() {
        return Holder.LOAD_ERROR;
    }
}
