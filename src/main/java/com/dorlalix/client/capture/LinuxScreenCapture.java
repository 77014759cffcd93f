package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Linux screen-share capture via the {@code dorlalix_screen_*}
 * exports on {@code libstreamcraft_linux.so}.
 *
 * <p>The xdg-desktop-portal handshake runs inside the .so: this class is a
 * thin pass-through plus a persistence hook for the {@code restore_token}.
 *
 * <p>The user picks the source in a system dialog at the first
 * {@link #captureRegion} call, not up front. We surface a single
 * placeholder {@link MonitorInfo} until the first non-empty drain
 * reveals the actual frame dimensions, after which
 * {@link #getDiscoveredMonitor} returns them.
 */
public class LinuxScreenCapture implements ScreenCapture {

    /** Upper bound, in bytes, on a single portal frame this capture will drain. */
    private static final int MAX_FRAME_BYTES = 24883200;

    /** Consecutive empty drains (~5 s) before a diagnostic is reported. */
    private static final int NULL_DRAIN_WARN_THRESHOLD = 150;

    /** Drain destination owned by this instance, sized to {@link #MAX_FRAME_BYTES}. */
    private Memory drainBuffer;
    /**
     * Reused across drains; written by the native call with each frame's size.
     */
    private final IntByReference outWidth  = new IntByReference();
    private final IntByReference outHeight = new IntByReference();
    private MonitorInfo discovered;
    private boolean started;
    /**
     * Stays set after a failed start so the portal dialog is not reopened every tick; only close()
     * resets it.
     */
    private boolean startAttempted;
    private int consecutiveNullDrains;
    private boolean diagnosticReported;

    public LinuxScreenCapture() {
        // Seed the native side with the restore_token persisted from a
        // previous session.
        String token = DorlaLixClientConfig.getLinuxScreenCastRestoreToken();
        // Seeding happens before any start, so the first dorlalix_screen_start can reuse a
        // previous grant.
        if (LinuxNativeLib.available() && token != null && !token.isEmpty()) {
            try {
                LinuxNativeLib.get().dorlalix_screen_set_restore_token(token);
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn(
                        "[LinuxScreen] could not seed restore_token: {}", t.getMessage());
            }
        }
    }

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (!LinuxNativeLib.available()) return new MonitorInfo[0];
        // Until captureRegion's first non-empty drain reveals actual frame
        // dimensions we return a single placeholder; once discovered,
        // that becomes the only entry.
        if (discovered != null) {
            return new MonitorInfo[]{ discovered };
        }
        // Placeholder size until a real frame arrives; the real dimensions replace it afterwards.
        return new MonitorInfo[]{ new MonitorInfo(0, "Screen Share", 0, 0, 1920, 1080) };
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        return discovered;
    }

    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        if (!LinuxNativeLib.available()) return null;
        LinuxNativeLib lib = LinuxNativeLib.get();

        // First call kicks off the portal handshake; on success the new
        // restore_token is persisted.
        if (!started && !startAttempted) {
            startAttempted = true;  // do not re-attempt on every tick
            // Source 0 and 30 fps are fixed; the caller's width and height are sent as the
            // requested size.
            int rc = lib.dorlalix_screen_start(0, width, height, 30);
            if (rc != LinuxNativeLib.RC_OK) {
                DorlaLixClient.LOGGER.warn(
                        "[LinuxScreen] portal start returned {} — {}",
                        rc, explainRc(rc));
                return null;
            }
            started = true;
            // Allocated only after a successful start, so a failed start holds no native memory.
            drainBuffer = new Memory(MAX_FRAME_BYTES);

            // Persist the new restore_token; if none is returned the
            // existing one is left untouched.
            byte[] tokBuf = new byte[512];
            // A 512-byte buffer bounds the token; n is the byte count, so no NUL scan is needed.
            int n = lib.dorlalix_screen_get_restore_token(tokBuf, tokBuf.length);
            if (n > 0) {
                String tok = new String(tokBuf, 0, n, StandardCharsets.UTF_8);
                if (!tok.isEmpty()) DorlaLixClientConfig.setLinuxScreenCastRestoreToken(tok);
            }
            // Tell the streamer where the native-side diagnostic trace is.
            DorlaLixClient.LOGGER.info(
                    "[LinuxScreen] portal session started "
                    + "— native-side diagnostics being written to "
                    + "/tmp/dorlalix-linux-debug.log "
                    + "(share this file if screen capture fails)");
        }
        if (started && drainBuffer != null) {
            // One drain per call: a frame may not be ready on this tick.
            int n = lib.dorlalix_screen_drain_frame(
                    drainBuffer, MAX_FRAME_BYTES, outWidth, outHeight);
            // At 150 empty drains, roughly 5 s if called about 30 times a second, the
            // silent-failure report fires once per session.
            if (n <= 0) {
                // No new frame on this tick. Count it; if frames never
                // arrive, report the silently broken session once.
                consecutiveNullDrains++;
                if (!diagnosticReported
                        && consecutiveNullDrains > NULL_DRAIN_WARN_THRESHOLD) {
                    reportSilentFailure();
                    diagnosticReported = true;
                }
                return null;
            }
            // A frame arrived — reset the empty-drain count.
            consecutiveNullDrains = 0;
            int w = outWidth.getValue();
            int h = outHeight.getValue();
            // A frame with nonpositive size is discarded without resetting discovered.
            if (w <= 0 || h <= 0) return null;
            // Rebuilt only when the size changes, so a resized share updates what
            // enumerateMonitors reports.
            if (discovered == null || discovered.width() != w || discovered.height() != h) {
                discovered = new MonitorInfo(0, "Screen Share", 0, 0, w, h);
            }
            // Copies only n bytes, so the returned array does not alias the reused native buffer.
            return drainBuffer.getByteArray(0, n);
        }
        return null;
    }

    @Override
    public void close() {
        if (LinuxNativeLib.available()) {
            try {
                LinuxNativeLib.get().dorlalix_screen_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[LinuxScreen] stop threw: {}", t.getMessage());
            }
        }
        drainBuffer = null;
        // Resetting both flags lets the next captureRegion run the portal handshake again.
        started = false;
        startAttempted = false;
        consecutiveNullDrains = 0;
        diagnosticReported = false;
        DorlaLixClient.LOGGER.info("[LinuxScreen] capture stopped");
    }

    /**
     * The portal session started but no frames arrived for ~5 s. Logs a
     * diagnostic and, if the player is in-game, shows a chat message.
     */
    private void reportSilentFailure() {
        boolean flatpak = isFlatpakSandbox();
        String text;
        if (flatpak) {
            text = "[LinuxScreen] portal session started but no frames "
                    + "received after ~5s. Flatpak sandbox detected (/.flatpak-info "
                    + "present) — most likely the host lacks "
                    + "`--filesystem=xdg-run/pipewire-0`, which xdg-desktop-portal "
                    + "ScreenCast needs to deliver PipeWire frames into the "
                    + "sandbox. Workaround: "
                    + "`flatpak override --user --filesystem=xdg-run/pipewire-0 "
                    + "org.prismlauncher.PrismLauncher` then restart Minecraft. "
                    + "Alternatively use a non-Flatpak Prism Launcher install.";
        } else {
            text = "[LinuxScreen] portal session started but no frames "
                    + "received after ~5s. Not in a Flatpak sandbox; possible "
                    + "causes: PipeWire daemon down, compositor stopped feeding the "
                    + "portal stream, or the user closed the source mid-share.";
        }
        DorlaLixClient.LOGGER.warn(text);

        // The client may be absent during startup; the chat message is then skipped and only the
        // log remains.
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            String chat = flatpak
                    ? "§cDorlaLix: screen sharing has no frames. Flatpak Prism "
                            + "Launcher blocks PipeWire socket access; run §f"
                            + "`flatpak override --user --filesystem=xdg-run/pipewire-0 "
                            + "org.prismlauncher.PrismLauncher`§c and restart, or use "
                            + "a non-Flatpak install."
                    : "§cDorlaLix: screen sharing started but no frames are "
                            + "arriving. Check your log for [LinuxScreen] details.";
            // Chat is posted on the client thread; the player is checked there since it may be
            // null outside a world.
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(chat), false);
                }
            });
        }
    }

    /** Returns true when the JVM is running inside a Flatpak sandbox
     *  ({@code /.flatpak-info} exists). */
    private static boolean isFlatpakSandbox() {
        try {
            // Any error while probing the path is treated as "not sandboxed".
            return Files.exists(Paths.get("/.flatpak-info"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Human-readable text for the portal start RC codes, used in the log.
     *  Codes not listed fall through to a generic message. */
    private static String explainRc(int rc) {
        return switch (rc) {
            case LinuxNativeLib.RC_UNAVAILABLE   -> "libdbus or libpipewire missing on host";
            case LinuxNativeLib.RC_PERMISSION    -> "compositor denied screen-share permission";
            case LinuxNativeLib.RC_USER_DECLINED -> "user cancelled the portal picker";
            case LinuxNativeLib.RC_NO_DBUS       -> "no D-Bus session bus (headless?)";
            default                              -> "rc=" + rc;
        };
    }
}
