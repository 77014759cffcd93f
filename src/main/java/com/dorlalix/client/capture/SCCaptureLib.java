package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA interface to the native DorlaLix capture library
 * ({@code dorlalix_capture}). Loaded on first use; if the library
 * is missing, {@link #available()} returns false and {@link #get()}
 * returns null.
 */
public interface SCCaptureLib extends Library {

    /** Start system audio capture. Returns 0 on success. */
    int dorlalix_audio_start();

    /** Stop system audio capture. */
    int dorlalix_audio_stop();

    /** Drain up to {@code maxBytes} of PCM into {@code buffer}. Returns byte count. */
    int dorlalix_audio_drain(Pointer buffer, int maxBytes);

    /** Stream sample rate. */
    int dorlalix_audio_get_sample_rate();

    /** Stream channel count. */
    int dorlalix_audio_get_channels();

    /**
     * Start microphone capture. {@code deviceId} may be {@code null}
     * for the default device. Returns 0 on success.
     */
    int dorlalix_mic_start(String deviceId);

    /** Stop microphone capture. */
    int dorlalix_mic_stop();

    /** Drain mic PCM. */
    int dorlalix_mic_drain(Pointer buffer, int maxBytes);

    /**
     * Mic sample rate, read after a successful mic start.
     */
    int dorlalix_mic_get_sample_rate();

    int dorlalix_mic_get_channels();

    /** Number of microphone devices. */
    int dorlalix_mic_get_device_count();

    /**
     * Fills two caller-owned byte buffers with NUL-terminated strings; zero means the entry is
     * valid.
     */
    int dorlalix_mic_get_device_info(int index,
                                        byte[] unidBuf, int unidBufLen,
                                        byte[] nameBuf, int nameBufLen);

    /** Start screen capture of the given display at the given size and fps cap. Returns 0 on success. */
    int dorlalix_screen_start(int displayIndex, int width, int height, int fpsCap);

    /** Stop screen capture. */
    int dorlalix_screen_stop();

    /** Number of capture restarts. */
    int dorlalix_screen_restart_count();

    /**
     * Drain one frame into {@code buffer}. Output dimensions in
     * {@code widthOut/heightOut}. Returns the byte count.
     */
    int dorlalix_screen_drain_frame(Pointer buffer, int bufferSize,
                                       Pointer widthOut, Pointer heightOut);

    /** Number of displays. */
    int dorlalix_screen_get_display_count();

    /**
     * Each Pointer receives one 4-byte int; zero return means the outputs are filled.
     */
    int dorlalix_screen_get_display_info(int index,
                                            Pointer displayID, Pointer x, Pointer y,
                                            Pointer width, Pointer height);

    // ── Webcam ──────────────────────────────────────────────────────

    /** Number of webcam devices. */
    int dorlalix_webcam_get_device_count();

    /** Get webcam device info by index. */
    int dorlalix_webcam_get_device_info(int index,
                                           Pointer nameBuf, int nameBufLen,
                                           Pointer unidBuf, int unidBufLen,
                                           Pointer isBuiltInOut, Pointer isContinuityOut);

    /** Start webcam capture. */
    int dorlalix_webcam_start(Pointer deviceId, int width, int height, int fps);

    /** Stop webcam capture. */
    int dorlalix_webcam_stop();

    /** Drain one video frame into {@code buffer}. */
    int dorlalix_webcam_drain_frame(Pointer buffer, int bufferSize,
                                       Pointer widthOut, Pointer heightOut);

    /** Whether the bridge library is available to be called. */
    static boolean available() {
        // The first call to any of these methods triggers Holder's static initializer, which runs
        // at most once per class loader.
        return Holder.INSTANCE != null;
    }

    /**
     * Null when loading failed, so callers check available() before calling through it.
     */
    static SCCaptureLib get() {
        return Holder.INSTANCE;
    }

    /** Load failure message, or null if loaded. */
    static String loadError() {
        return Holder.LOAD_ERROR;
    }

    /** Lazily loads the native library on first use. */
    final class Holder {
        static final SCCaptureLib INSTANCE;
        static final String LOAD_ERROR;

        static {
            // Both finals must be assigned exactly once, so the result goes through locals and is
            // stored after the try.
            SCCaptureLib lib = null;
            String err = null;
            try {
                // Only link and class-loading errors are caught; the interface still loads and
                // just reports unavailable.
                lib = Native.load("dorlalix_capture", SCCaptureLib.class);
            } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                err = e.getMessage();
                DorlaLixClient.LOGGER.warn(
                        "[SCCapture] dylib not loadable: {}", err);
            }
            INSTANCE = lib;
            LOAD_ERROR = err;
        }

        private Holder() {}
    }
}
