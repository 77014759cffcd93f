package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows screen capture via the {@code dorlalix_screen_*} exports on
 * {@code dorlalix_windows.dll}.
 *
 * <p>A thin pass-through like its Linux sibling: the native stream for the
 * chosen display is started at the first {@link #captureRegion} call and
 * each call drains the newest frame. Frames are BGRA at whatever size the
 * native side delivers, reported through {@link #getDiscoveredMonitor}.
 */
public class WindowsScreenCaptureNative implements ScreenCapture {

    /** Upper bound, in bytes, on a single frame this capture will drain (3840 × 2160 BGRA). */
    private static final int MAX_FRAME_BYTES = 3840 * 2160 * 4;

    /** Frame rate requested from the native stream. */
    private static final int TARGET_FPS = 30;

    /** Drain destination owned by this instance, sized to {@link #MAX_FRAME_BYTES}. */
    private Memory drainBuffer;
    /**
     * Reused across drains; written by the native call with each frame's size.
     */
    private final IntByReference outWidth  = new IntByReference();
    private final IntByReference outHeight = new IntByReference();
    /** Displays seen by the last {@link #enumerateMonitors()}; used to map a region to a display. */
    private volatile MonitorInfo[] monitors = new MonitorInfo[0];
    /**
     * Set from the last drained frame; null until a frame arrives and again after close().
     */
    private MonitorInfo discovered;
    /** Display the native stream runs on; -1 while stopped. */
    private int startedDisplay = -1;
    /**
     * The display whose start failed; not retried on every tick. Only close() or choosing another
     * display clears it.
     */
    private int failedDisplay = -1;

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (!WindowsNativeLib.available()) return new MonitorInfo[0];
        WindowsNativeLib lib = WindowsNativeLib.get();
        // A count of 0 or less returns before monitors is replaced, so displayAt keeps the older
        // list.
        int count = lib.dorlalix_screen_get_display_count();
        if (count <= 0) return new MonitorInfo[0];

        IntByReference x = new IntByReference();
        IntByReference y = new IntByReference();
        IntByReference w = new IntByReference();
        IntByReference h = new IntByReference();
        byte[] nameBuf = new byte[256];
        List<MonitorInfo> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Cleared each pass, so a shorter name cannot keep the tail of the previous display's
            // name.
            Arrays.fill(nameBuf, (byte) 0);
            int rc = lib.dorlalix_screen_get_display_info(i, x, y, w, h, nameBuf, nameBuf.length);
            // Displays that fail or report a nonpositive size are skipped, so the indexes in the
            // result can have gaps.
            if (rc != WindowsNativeLib.RC_OK || w.getValue() <= 0 || h.getValue() <= 0) continue;
            String name = cstring(nameBuf);
            // Displays without a readable name get a 1-based label.
            if (name.isEmpty()) name = "Display " + (i + 1);
            // The index is the native display index, which dorlalix_screen_start takes.
            out.add(new MonitorInfo(i, name, x.getValue(), y.getValue(), w.getValue(), h.getValue()));
        }
        MonitorInfo[] result = out.toArray(new MonitorInfo[0]);
        // Assigned only once the list is complete. Volatile because this method runs outside the
        // lock that captureRegion holds.
        monitors = result;
        return result;
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        return discovered;
    }

    /**
     * Drain one frame of the display whose top-left corner is at ({@code x}, {@code y}).
     * {@code width} and {@code height} only size the request when the stream starts; the
     * returned frame has the size {@link #getDiscoveredMonitor()} reports.
     */
    @Override
    public synchronized byte[] captureRegion(int x, int y, int width, int height) {
        if (!WindowsNativeLib.available()) return null;
        WindowsNativeLib lib = WindowsNativeLib.get();

        // Only the top-left corner selects the display; a region that does not start at a known
        // corner captures display 0.
        int display = displayAt(x, y);
        // Another display was chosen: stop the running stream so the next start picks it up.
        if (startedDisplay >= 0 && startedDisplay != display) {
            stopNative(lib);
        }
        if (startedDisplay < 0) {
            if (display == failedDisplay) return null;
            int rc = lib.dorlalix_screen_start(display, width, height, TARGET_FPS);
            if (rc != WindowsNativeLib.RC_OK) {
                failedDisplay = display;  // do not re-attempt on every tick
                DorlaLixClient.LOGGER.warn(
                        "[WindowsScreen] start(display {}) returned {} ({})",
                        display, rc, CaptureFailureReason.fromRc(rc));
                return null;
            }
            startedDisplay = display;
            // A successful start also clears the failure mark left by any other display.
            failedDisplay = -1;
            // Allocated only after a successful start, so a failed start holds no native memory.
            if (drainBuffer == null) drainBuffer = new Memory(MAX_FRAME_BYTES);
            DorlaLixClient.LOGGER.info("[WindowsScreen] native capture started on display {} ({}x{} requested)",
                    display, width, height);
        }

        // One drain per call: a frame may not be ready on this tick.
        int n = lib.dorlalix_screen_drain_frame(drainBuffer, MAX_FRAME_BYTES, outWidth, outHeight);
        // A nonpositive count means no frame on this tick; the stream keeps running.
        if (n <= 0) return null;
        // A 1920x1080 frame must supply at least 8,294,400 bytes to be kept.
        int w = outWidth.getValue();
        int h = outHeight.getValue();
        // A frame with nonpositive size, or fewer bytes than its size needs, is discarded.
        if (w <= 0 || h <= 0 || n < w * h * 4) return null;
        // Rebuilt only when the size or the display changes.
        if (discovered == null || discovered.index() != display
                || discovered.width() != w || discovered.height() != h) {
            // x and y are the caller's corner, not values from the native side, so the stored
            // position echoes the request.
            discovered = new MonitorInfo(display, nameOf(display), x, y, w, h);
        }
        // Copies only the frame's bytes, so the returned array does not alias the reused buffer.
        return drainBuffer.getByteArray(0, w * h * 4);
    }

    @Override
    public int getPixelFormat() { return PIXEL_FORMAT_BGRA; }

    @Override
    public synchronized void close() {
        // The monitors list is kept, so a later capture maps regions to displays as before.
        if (WindowsNativeLib.available() && startedDisplay >= 0) {
            stopNative(WindowsNativeLib.get());
        }
        // The next successful start allocates a fresh buffer.
        drainBuffer = null;
        discovered = null;
        failedDisplay = -1;
        DorlaLixClient.LOGGER.info("[WindowsScreen] capture stopped");
    }

    private void stopNative(WindowsNativeLib lib) {
        try {
            lib.dorlalix_screen_stop();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] stop threw: {}", t.getMessage());
        }
        // Reset even if the native stop threw, so the next call attempts a fresh start.
        startedDisplay = -1;
    }

    /** Native index of the display whose top-left corner is ({@code x}, {@code y}); 0 if none. */
    private int displayAt(int x, int y) {
        for (MonitorInfo m : monitors) {
            // Both coordinates must match exactly; a region offset inside a display does not
            // match.
            if (m.x() == x && m.y() == y) return m.index();
        }
        return 0;
    }

    private String nameOf(int display) {
        for (MonitorInfo m : monitors) {
            if (m.index() == display) return m.name();
        }
        // Same 1-based label that enumerateMonitors gives unnamed displays.
        return "Display " + (display + 1);
    }

    private static String cstring(byte[] buf) {
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        // Stops at the first NUL; a buffer without one is decoded whole.
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }
}
