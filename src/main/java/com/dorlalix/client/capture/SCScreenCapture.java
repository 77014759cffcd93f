package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

/**
 * {@link ScreenCapture} backed by the native screen capture library.
 * Captures the primary display (clamped to 1920x1080) and exposes the
 * BGRA frame data unchanged.
 *
 * <p>The native stream is started on the first {@link #captureRegion}
 * call and stopped on {@link #close()}. If starting fails (e.g. Screen
 * Recording permission denied), {@link #captureRegion} returns
 * {@code null}.</p>
 */
public class SCScreenCapture implements ScreenCapture {

    /** Output size clamp. */
    private static final int MAX_W = 1920;
    /**
     * Requested sizes above this, or non-positive ones, are reduced to this bound.
     */
    private static final int MAX_H = 1080;
    /** Room for one 1920 × 1080 BGRA frame. */
    private static final int DRAIN_BUFFER_BYTES = MAX_W * MAX_H * 4;

    private Memory drainBuffer;
    private Memory outWidthPtr;
    private Memory outHeightPtr;
    private volatile boolean started;
    private volatile int lastWidth;
    private volatile int lastHeight;
    private volatile int requestedFpsCap = 30;

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (!SCCaptureLib.available()) return new MonitorInfo[0];
        int count = SCCaptureLib.get().dorlalix_screen_get_display_count();
        if (count <= 0) return new MonitorInfo[0];

        MonitorInfo[] out = new MonitorInfo[count];
        // Each 4-byte block receives one native int output; the blocks are reused across displays.
        Memory idP = new Memory(4);
        Memory xP = new Memory(4);
        Memory yP = new Memory(4);
        Memory wP = new Memory(4);
        Memory hP = new Memory(4);
        int filled = 0;
        for (int i = 0; i < count; i++) {
            int rc = SCCaptureLib.get().dorlalix_screen_get_display_info(
                    i, idP, xP, yP, wP, hP);
            if (rc != 0) continue;
            // The display id is read but not kept; names come from position instead.
            idP.getInt(0);
            int x = xP.getInt(0);
            int y = yP.getInt(0);
            int w = wP.getInt(0);
            int h = hP.getInt(0);
            // Names are 1-based from the native index, e.g. index 0 becomes "Display 1".
            String name = "Display " + (i + 1);
            out[filled++] = new MonitorInfo(i, name, x, y, w, h);
        }
        // Failed entries leave a null tail, so the array is cut to the filled length.
        if (filled < count) {
            MonitorInfo[] trimmed = new MonitorInfo[filled];
            System.arraycopy(out, 0, trimmed, 0, filled);
            return trimmed;
        }
        return out;
    }

    /**
     * Grab one full-display frame in BGRA32 format. {@code x} and
     * {@code y} are ignored; {@code width} and {@code height} only size
     * the stream when it is first started.
     */
    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        if (!SCCaptureLib.available()) return null;

        // Only the first call's size is used; later calls reuse the running stream.
        if (!started) {
            boolean ok = startInternal(width, height);
            if (!ok) return null;
        }

        int n = SCCaptureLib.get().dorlalix_screen_drain_frame(drainBuffer,
                DRAIN_BUFFER_BYTES, outWidthPtr, outHeightPtr);
        // A non-positive count means no new frame is ready, reported as null.
        if (n <= 0) return null;
        // Size is recorded only for a frame actually returned.
        lastWidth = outWidthPtr.getInt(0);
        lastHeight = outHeightPtr.getInt(0);
        return drainBuffer.getByteArray(0, n);
    }

    private boolean startInternal(int width, int height) {
        // Example: width 2560 becomes 1920; width 0 also becomes 1920.
        int w = Math.min(width > 0 ? width : MAX_W, MAX_W);
        int h = Math.min(height > 0 ? height : MAX_H, MAX_H);
        // Display index 0 is always requested, whatever monitor the caller passed.
        int rc = SCCaptureLib.get().dorlalix_screen_start(0, w, h, requestedFpsCap);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[SCScreen] start returned {} — likely Screen Recording permission denied", rc);
            return false;
        }
        // Buffers are allocated only after a successful start, so a failed start leaves started
        // false and a later call retries.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        outWidthPtr = new Memory(4);
        outHeightPtr = new Memory(4);
        started = true;
        DorlaLixClient.LOGGER.info("[SCScreen] capture started ({}×{} @ {}fps cap)", w, h, requestedFpsCap);
        return true;
    }

    @Override
    public void close() {
        // Without a started stream there is nothing to stop, so close may be called repeatedly.
        if (!started) return;
        try {
            if (SCCaptureLib.available()) SCCaptureLib.get().dorlalix_screen_stop();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[SCScreen] stop threw: {}", t.getMessage());
        }
        // Cleared after stop so the next captureRegion starts a fresh stream.
        started = false;
        drainBuffer = null;
        outWidthPtr = null;
        outHeightPtr = null;
        DorlaLixClient.LOGGER.info("[SCScreen] capture stopped");
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        // Null until at least one frame has been drained.
        if (lastWidth > 0 && lastHeight > 0) {
            return new MonitorInfo(0, "Primary Display", 0, 0, lastWidth, lastHeight);
        }
        return null;
    }

    @Override
    public int getPixelFormat() { return PIXEL_FORMAT_BGRA; }

    @Override
    public int getCaptureRestarts() {
        if (!SCCaptureLib.available()) return 0;
        // Any native failure is reported as zero restarts.
        try { return SCCaptureLib.get().dorlalix_screen_restart_count(); }
        catch (Throwable t) { return 0; }
    }

    /** Width of the last captured frame. */
    public int getLastFrameWidth() { return lastWidth; }

    /** Height of the last captured frame. */
    public int getLastFrameHeight() { return lastHeight; }
}
