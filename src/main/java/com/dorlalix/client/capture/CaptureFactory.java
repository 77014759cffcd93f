package com.dorlalix.client.capture;

import java.util.Locale;

public final class CaptureFactory {

    public enum Platform {
        WINDOWS, MACOS, LINUX, UNSUPPORTED
    }

    /**
     * Resolved once at class load; os.name is not re-read later.
     */
    private static final Platform CURRENT = detectPlatform();

    private static final String ERR_MACOS_TOO_OLD =
        "DorlaLix v0.8.10+ requires macOS 13 (Ventura) or later. "
        + "Stay on v0.8.8 or upgrade macOS.";

    private static final String ERR_JAVACV_NOT_LOADED =
        "Native libraries not loaded — open the DorlaLix menu to trigger "
        + "native bundle extraction.";

    private static final String ERR_LINUX_NATIVE_MISSING =
        "Linux native capture not available — libstreamcraft_linux.so missing "
        + "or failed to load.";

    private CaptureFactory() {}

    public static Platform getPlatform() {
        return CURRENT;
    }

    public static boolean isCaptureSupported() {
        return switch (CURRENT) {
            case WINDOWS -> true;
            // The version is checked before the library, so old macOS reports the version error
            // even when the library is absent.
            case MACOS -> PlatformUtil.getMacOSMajorVersion() >= 13
                && SCCaptureLib.available();
            case LINUX -> LinuxNativeLib.available();
            case UNSUPPORTED -> false;
        };
    }

    public static String captureSupportError() {
        return switch (CURRENT) {
            // A null result means supported; callers treat a non-null string as the reason.
            case WINDOWS -> null;
            case MACOS -> {
                // Same ordering as isCaptureSupported so the message matches the reason support
                // was denied.
                if (PlatformUtil.getMacOSMajorVersion() < 13) yield ERR_MACOS_TOO_OLD;
                if (!SCCaptureLib.available()) yield ERR_JAVACV_NOT_LOADED;
                yield null;
            }
            case LINUX -> {
                if (!LinuxNativeLib.available()) {
                    yield ERR_LINUX_NATIVE_MISSING
                        + " Load error: " + LinuxNativeLib.loadError();
                }
                yield null;
            }
            case UNSUPPORTED -> "Capture not supported on "
                + System.getProperty("os.name");
        };
    }

    /**
     * Whether the current platform can capture a screen.
     *
     * <p>On Linux this is true when the native library is loaded; a pure
     * Wayland session without it is reported as unavailable outright.
     */
    public static boolean isScreenCaptureAvailable() {
        if (CURRENT == Platform.LINUX) {
            if (LinuxNativeLib.available()) {
                return true;
            }
            // Without the native library, only a Wayland session with no DISPLAY is rejected here.
            // Anything else defers to isCaptureSupported, which is false when the library is
            // missing.
            String sessionType = System.getenv("XDG_SESSION_TYPE");
            String display = System.getenv("DISPLAY");
            if ("wayland".equalsIgnoreCase(sessionType)
                    && (display == null || display.isEmpty())) {
                // Pure Wayland (no XWayland): capture genuinely unavailable.
                return false;
            }
        }
        return isCaptureSupported();
    }

    public static ScreenCapture createScreenCapture() {
        return switch (CURRENT) {
            case WINDOWS -> {
                // Prefer the native library when it reports screen support;
                // otherwise fall back to the JNA path.
                if (WindowsNativeLib.available()
                    && WindowsNativeLib.get().dorlalix_screen_is_supported() == 1) {
                    yield new WindowsScreenCaptureNative();
                }
                yield new WindowsScreenCapture();
            }
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() < 13 || !SCCaptureLib.available()) {
                    throw new IllegalStateException(captureSupportError());
                }
                yield new SCScreenCapture();
            }
            case LINUX -> {
                if (!LinuxNativeLib.available()) {
                    throw new IllegalStateException(ERR_LINUX_NATIVE_MISSING
                        + " Load error: " + LinuxNativeLib.loadError());
                }
                yield new LinuxScreenCapture();
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                "Screen capture not supported on " + System.getProperty("os.name"));
        };
    }

    public static WebcamCapture createWebcamCapture() {
        return switch (CURRENT) {
            // Webcam selection only checks that the library loaded, unlike screen capture, which
            // also needs a support flag.
            case WINDOWS -> WindowsNativeLib.available()
                ? new WindowsWebcamCaptureNative()
                : new JavaCvWebcamCapture();
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() < 13 || !SCCaptureLib.available()) {
                    throw new IllegalStateException(captureSupportError());
                }
                yield new AVWebcamCapture();
            }
            case LINUX -> {
                if (!LinuxNativeLib.available()) {
                    throw new IllegalStateException(ERR_LINUX_NATIVE_MISSING
                        + " Load error: " + LinuxNativeLib.loadError());
                }
                yield new LinuxV4L2WebcamCapture();
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                "Webcam capture not supported on " + System.getProperty("os.name"));
        };
    }

    public static AudioCapture createAudioCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new JavaSoundAudioCapture();
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() < 13 || !SCCaptureLib.available()) {
                    throw new IllegalStateException(captureSupportError());
                }
                yield new SCAudioCapture();
            }
            case LINUX -> {
                // A zero backend id from the native library means no PipeWire capture, so
                // JavaSound is used. Linux audio therefore never throws here.
                yield (LinuxNativeLib.available()
                            && LinuxNativeLib.get().dorlalix_audio_get_backend() != 0)
                        ? new PipeWireAudioCapture()
                        : new JavaSoundAudioCapture();
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                "Audio capture not supported on " + System.getProperty("os.name"));
        };
    }

    public static AudioCapture createMicCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new JavaSoundAudioCapture();
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() < 13 || !SCCaptureLib.available()) {
                    throw new IllegalStateException(captureSupportError());
                }
                yield new SCMicCapture();
            }
            case LINUX -> {
                yield (LinuxNativeLib.available()
                            && LinuxNativeLib.get().dorlalix_mic_get_backend() != 0)
                        ? new PipeWireMicCapture()
                        : new JavaSoundAudioCapture();
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                "Mic capture not supported on " + System.getProperty("os.name"));
        };
    }

    private static Platform detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Checked in this order, so any name containing "win" wins over the later tests.
        // "nux"/"nix" cover Linux and other Unix names.
        if (os.contains("win"))   return Platform.WINDOWS;
        if (os.contains("mac"))   return Platform.MACOS;
        if (os.contains("nux") || os.contains("nix")) return Platform.LINUX;
        return Platform.UNSUPPORTED;
    }
}
