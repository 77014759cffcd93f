/*
 * Captures webcam frames on Linux by calling the V4L2 functions of the native library through JNA.
 * start picks a device from a fresh enumeration, asks the native side to begin streaming,
 * allocates one drain buffer and launches a daemon pump thread. The pump copies each valid frame
 * out of that buffer into latestFrame and updates the size and counter fields that the getters
 * read from other threads. stop clears the running flag and joins the pump before it stops the
 * native device and drops the buffers.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Linux webcam capture via the {@code dorlalix_webcam_*} exports on
 * {@code libstreamcraft_linux.so}.
 *
 * <p>This class is a thin pass-through over the .so's V4L2 backend: a
 * pump thread polls the native side for frames and keeps the latest one.
 */
public class LinuxV4L2WebcamCapture implements WebcamCapture {

    /** Size of the drain buffer, allocated once per start() and reused for
     *  every drain call. */
    private static final int DRAIN_BUFFER_BYTES = 6220800;

    /** Delay between drain polls. */
    private static final int POLL_INTERVAL_MS = 16;

    /**
     * Cleared by stop to end the pump loop; volatile so the pump thread sees the change at its
     * next check.
     */
    private volatile boolean running;
    private Thread pumpThread;
    /** Drain destination owned by this instance. */
    private Memory drainBuffer;
    private final IntByReference outWidth  = new IntByReference();
    private final IntByReference outHeight = new IntByReference();
    private volatile byte[] latestFrame;
    /**
     * Reported until the first valid frame arrives; afterwards these hold the size of the latest
     * drained frame, which may differ from the 1280×720 requested.
     */
    private volatile int frameWidth = 640;
    private volatile int frameHeight = 480;
    /**
     * Reset to 0 by start before the pump begins; afterwards only the pump thread increments it,
     * once per kept frame.
     */
    private volatile long frameCounter;

    @Override
    public WebcamDevice[] enumerateDevices() {
        if (!LinuxNativeLib.available()) return new WebcamDevice[0];
        LinuxNativeLib lib = LinuxNativeLib.get();
        int count = lib.dorlalix_webcam_get_device_count();
        if (count <= 0) {
            DorlaLixClient.LOGGER.info("[LinuxWebcam] no V4L2 capture devices found");
            return new WebcamDevice[0];
        }
        byte[] idBuf   = new byte[256];
        byte[] nameBuf = new byte[256];
        List<WebcamDevice> devices = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Zeroed before each call so bytes left over from a longer earlier entry cannot trail
            // a shorter one that cstring reads.
            Arrays.fill(idBuf,   (byte) 0);
            Arrays.fill(nameBuf, (byte) 0);
            int rc = lib.dorlalix_webcam_get_device_info(
                    i, idBuf, idBuf.length, nameBuf, nameBuf.length);
            // A failing index is skipped rather than aborting, so indexes keep the native
            // numbering with gaps: if device 1 fails, the result holds indexes 0 and 2.
            if (rc != LinuxNativeLib.RC_OK) continue;
            String id = cstring(idBuf);
            String name = cstring(nameBuf);
            // Falls back to the path so a device without a name is still listed under something
            // readable.
            if (name.isEmpty()) name = id;
            devices.add(new WebcamDevice(i, name, id));
            DorlaLixClient.LOGGER.info("[LinuxWebcam] device {} = {} ({})", i, name, id);
        }
        return devices.toArray(new WebcamDevice[0]);
    }

    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        // Restarting while running first ends the old pump thread and native session before a new
        // one begins.
        if (running) stop();
        if (!LinuxNativeLib.available()) {
            DorlaLixClient.LOGGER.warn(
                    "[LinuxWebcam] cannot start — .so unavailable: {}",
                    LinuxNativeLib.loadError());
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                    "libstreamcraft_linux.so unavailable: " + LinuxNativeLib.loadError());
        }
        LinuxNativeLib lib = LinuxNativeLib.get();

        // Enumerates again rather than trusting an earlier list, so the index is matched against
        // the devices present now.
        WebcamDevice[] devices = enumerateDevices();
        if (devices.length == 0) {
            DorlaLixClient.LOGGER.warn("[LinuxWebcam] no devices to start");
            return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "no V4L2 capture devices found");
        }
        WebcamDevice chosen = null;
        for (WebcamDevice d : devices) {
            if (d.index() == deviceIndex) { chosen = d; break; }
        }
        // An index with no match, such as one whose info call failed, falls back to the first
        // listed device instead of failing.
        if (chosen == null) chosen = devices[0];
        // The chosen device's version() value is what the native start receives as the device
        // path.
        String devicePath = chosen.version();

        // Request 1280×720; the actual frame size is taken from each drain.
        int targetFps = captureIntervalMs > 0 ? Math.max(1, 1000 / captureIntervalMs) : 30;
        // The frame rate comes from the interval: 33 ms gives 1000/33 = 30 fps, 2000 ms gives 0
        // which is raised to 1, and an interval of 0 or less uses 30.
        int rc = lib.dorlalix_webcam_start(devicePath, 1280, 720, targetFps);
        if (rc != LinuxNativeLib.RC_OK) {
            DorlaLixClient.LOGGER.warn(
                    "[LinuxWebcam] start({}) returned {} — {}",
                    devicePath, rc, explainRc(rc));
            return CaptureStartResult.fail(CaptureFailureReason.fromRc(rc),
                    "V4L2 native start failed: " + explainRc(rc));
        }

        // Allocated only after the native start succeeds, so a failed start leaves no buffer; the
        // pump reuses it for every drain.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        running = true;
        frameCounter = 0;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-LinuxWebcam");
        pumpThread.setDaemon(true);
        pumpThread.start();
        DorlaLixClient.LOGGER.info("[LinuxWebcam] capture started on {}", devicePath);
        // Returns the outcome of waiting for the first frame rather than reporting success as soon
        // as the pump is running.
        return WebcamCapture.awaitFirstFrame(this, DEFAULT_START_TIMEOUT_MS);
    }

    @Override
    public void stop() {
        // Cleared before joining so the pump leaves its loop at its next check; the join waits at
        // most 3 seconds.
        running = false;
        if (pumpThread != null) {
            try { pumpThread.join(3000); } catch (InterruptedException ignored) {}
            pumpThread = null;
        }
        // Native stop runs after the pump is joined, and a throw from it is only logged so the
        // Java-side state below is still cleared.
        if (LinuxNativeLib.available()) {
            try {
                LinuxNativeLib.get().dorlalix_webcam_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[LinuxWebcam] stop threw: {}", t.getMessage());
            }
        }
        drainBuffer = null;
        // Getters return null after stop until a new session drains a frame; width and height keep
        // their last values.
        latestFrame = null;
        DorlaLixClient.LOGGER.info("[LinuxWebcam] capture stopped");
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
        LinuxNativeLib lib = LinuxNativeLib.get();
        while (running) {
            // One drain per poll; keep the frame only if it has valid dimensions.
            int n = lib.dorlalix_webcam_drain_frame(
                    drainBuffer, DRAIN_BUFFER_BYTES, outWidth, outHeight);
            // n counts bytes written; zero or negative means nothing new this poll, and frames
            // with a non-positive size are dropped as well.
            if (n > 0) {
                int w = outWidth.getValue();
                int h = outHeight.getValue();
                if (w > 0 && h > 0) {
                    // Copies out of the shared native buffer, because the next drain overwrites
                    // it.
                    byte[] frame = drainBuffer.getByteArray(0, n);
                    frameWidth  = w;
                    frameHeight = h;
                    latestFrame = frame;
                    frameCounter++;
                }
            }
            try {
                // Sleeps between polls whether or not a frame arrived; an interrupt restores the
                // flag and ends the loop.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Reads up to the first NUL or the end of the buffer, so a value that fills all 256 bytes
     * without a terminator is still read in full.
     */
    private static String cstring(byte[] buf) {
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /** Human-readable text for the {@link LinuxNativeLib} RC_* codes
     *  the V4L2 backend can return, used in the log and the failure
     *  message. Other codes fall through to a generic message. */
    private static String explainRc(int rc) {
        return switch (rc) {
            case LinuxNativeLib.RC_NO_DEVICE   -> "device path not found";
            case LinuxNativeLib.RC_BUSY        -> "device in use by another process";
            case LinuxNativeLib.RC_PERMISSION  -> "permission denied (check /dev/videoN ACL)";
            case LinuxNativeLib.RC_BAD_FORMAT  -> "no usable pixel format (need YUYV/NV12/BGRA, "
                                                + "or MJPEG with libjpeg-turbo installed)";
            case LinuxNativeLib.RC_INVALID_ARG -> "invalid argument";
            default                            -> "rc=" + rc;
        };
    }
}
