package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows webcam capture via the {@code dorlalix_webcam_*} exports on
 * {@code dorlalix_windows.dll}.
 *
 * <p>A thin pass-through like its Linux sibling: a pump thread polls the
 * native side for frames and keeps the latest one.
 */
public class WindowsWebcamCaptureNative implements WebcamCapture {

    /** Size of the drain buffer (1920 × 1080 BGR), allocated once per start() and reused for
     *  every drain call. */
    private static final int DRAIN_BUFFER_BYTES = 6220800;

    /** Delay between drain polls. */
    private static final int POLL_INTERVAL_MS = 16;

    /**
     * Volatile because stop() clears it while the pump thread loops on it.
     */
    private volatile boolean running;
    /**
     * Created by start() and cleared by stop(); null while stopped.
     */
    private Thread pumpThread;
    /** Drain destination owned by this instance. */
    private Memory drainBuffer;
    private final IntByReference outWidth  = new IntByReference();
    private final IntByReference outHeight = new IntByReference();
    /**
     * Replaced wholesale by the pump thread; readers get a complete frame or null, never a partly
     * written one.
     */
    private volatile byte[] latestFrame;
    /**
     * Defaults reported until the first valid frame supplies the real size.
     */
    private volatile int frameWidth = 640;
    private volatile int frameHeight = 480;
    /**
     * Only the pump thread increments it; start() resets it before the thread exists.
     */
    private volatile long frameCounter;

    @Override
    public WebcamDevice[] enumerateDevices() {
        if (!WindowsNativeLib.available()) return new WebcamDevice[0];
        WindowsNativeLib lib = WindowsNativeLib.get();
        int count = lib.dorlalix_webcam_get_device_count();
        if (count <= 0) {
            DorlaLixClient.LOGGER.info("[WindowsWebcam] no capture devices found");
            return new WebcamDevice[0];
        }
        byte[] idBuf   = new byte[512];
        byte[] nameBuf = new byte[256];
        List<WebcamDevice> devices = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Cleared each pass so a shorter string cannot keep the tail of the previous device's
            // entry.
            Arrays.fill(idBuf,   (byte) 0);
            Arrays.fill(nameBuf, (byte) 0);
            int rc = lib.dorlalix_webcam_get_device_info(
                    i, idBuf, idBuf.length, nameBuf, nameBuf.length);
            if (rc != WindowsNativeLib.RC_OK) continue;
            String id = cstring(idBuf);
            String name = cstring(nameBuf);
            // 1-based fallback label, so device 0 becomes "Camera 1".
            if (name.isEmpty()) name = "Camera " + (i + 1);
            // The index is the native device index, but start() passes the id string, not the
            // index, to the native side.
            devices.add(new WebcamDevice(i, name, "", id));
            DorlaLixClient.LOGGER.info("[WindowsWebcam] device {} = {} ({})", i, name, id);
        }
        return devices.toArray(new WebcamDevice[0]);
    }

    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        // Restarting stops the previous pump thread and native capture first.
        if (running) stop();
        if (!WindowsNativeLib.available()) {
            DorlaLixClient.LOGGER.warn(
                    "[WindowsWebcam] cannot start — .dll unavailable: {}",
                    WindowsNativeLib.loadError());
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                    "dorlalix_windows.dll unavailable: " + WindowsNativeLib.loadError());
        }
        WindowsNativeLib lib = WindowsNativeLib.get();

        // Enumerated again on every start, so the id comes from the current device list.
        WebcamDevice[] devices = enumerateDevices();
        if (devices.length == 0) {
            DorlaLixClient.LOGGER.warn("[WindowsWebcam] no devices to start");
            return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "no webcam devices found");
        }
        WebcamDevice chosen = null;
        for (WebcamDevice d : devices) {
            if (d.index() == deviceIndex) { chosen = d; break; }
        }
        // An unknown index silently falls back to the first device.
        if (chosen == null) chosen = devices[0];

        // Request 1280×720; the actual frame size is taken from each drain.
        int targetFps = captureIntervalMs > 0 ? Math.max(1, 1000 / captureIntervalMs) : 30;
        int rc = lib.dorlalix_webcam_start(chosen.id(), 1280, 720, targetFps);
        if (rc != WindowsNativeLib.RC_OK) {
            CaptureFailureReason reason = CaptureFailureReason.fromRc(rc);
            DorlaLixClient.LOGGER.warn(
                    "[WindowsWebcam] start({}) returned {} ({})", chosen.name(), rc, reason);
            return CaptureStartResult.fail(reason, "native webcam start failed: rc=" + rc);
        }

        // Allocated before the pump thread starts because pumpLoop drains into it unconditionally.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        // Set before the thread starts, so pumpLoop does not exit on its first check.
        running = true;
        frameCounter = 0;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-WindowsWebcam");
        pumpThread.setDaemon(true);
        pumpThread.start();
        DorlaLixClient.LOGGER.info("[WindowsWebcam] capture started on {}", chosen.name());
        // The result also depends on a first frame arriving within DEFAULT_START_TIMEOUT_MS, not
        // only on the native start.
        return WebcamCapture.awaitFirstFrame(this, DEFAULT_START_TIMEOUT_MS);
    }

    @Override
    public void stop() {
        // Cleared first, so the pump loop leaves at its next check, within about one poll
        // interval.
        running = false;
        if (pumpThread != null) {
            // The thread is joined before stopping the native side and dropping the buffer it
            // drains into.
            try { pumpThread.join(3000); } catch (InterruptedException ignored) {}
            pumpThread = null;
        }
        if (WindowsNativeLib.available()) {
            try {
                WindowsNativeLib.get().dorlalix_webcam_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[WindowsWebcam] stop threw: {}", t.getMessage());
            }
        }
        drainBuffer = null;
        // A stopped capture reports no frame; frameWidth and frameHeight keep the last size.
        latestFrame = null;
        DorlaLixClient.LOGGER.info("[WindowsWebcam] capture stopped");
    }

    @Override
    public byte[] getLatestFrame() { return latestFrame; }

    @Override
    public int getFrameWidth() { return frameWidth; }

    @Override
    public int getFrameHeight() { return frameHeight; }

    @Override
    public boolean isRunning() { return running; }

    @Override
    public long getFrameCounter() { return frameCounter; }

    private void pumpLoop() {
        // Read once. The pump thread starts only after available() was true, so this is non-null.
        WindowsNativeLib lib = WindowsNativeLib.get();
        while (running) {
            // One drain per poll; keep the frame only if it has valid dimensions.
            int n = lib.dorlalix_webcam_drain_frame(
                    drainBuffer, DRAIN_BUFFER_BYTES, outWidth, outHeight);
            if (n > 0) {
                int w = outWidth.getValue();
                int h = outHeight.getValue();
                if (w > 0 && h > 0) {
                    // Copies the n reported bytes into a new array, so the buffer can be reused on
                    // the next poll.
                    byte[] frame = drainBuffer.getByteArray(0, n);
                    // Size is set before latestFrame, so a reader seeing the new frame also sees
                    // its dimensions.
                    frameWidth  = w;
                    frameHeight = h;
                    latestFrame = frame;
                    // Not atomic, but only this thread writes it.
                    frameCounter++;
                }
            }
            try {
                // 16 ms between polls caps draining at about 62 frames per second.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private static String cstring(byte[] buf) {
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }
}
