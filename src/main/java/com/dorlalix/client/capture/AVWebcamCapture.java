package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * macOS webcam capture via the {@link SCCaptureLib} native bridge. A daemon
 * pump thread drains the newest frame from the native side every 15 ms and
 * publishes it as the latest frame.
 */
public class AVWebcamCapture implements WebcamCapture {

    private static final int MAX_W = 1920;
    private static final int MAX_H = 1080;
    /**
     * Sized for the largest expected frame at 4 bytes per pixel: 1920*1080*4 = 8294400 bytes. A
     * larger frame cannot fit.
     */
    private static final int DRAIN_BUFFER_BYTES = MAX_W * MAX_H * 4;
    private static final int ID_BUF_LEN = 256;
    private static final int NAME_BUF_LEN = 256;

    private Memory drainBuffer;
    private Memory outWidthPtr;
    private Memory outHeightPtr;
    private volatile boolean running;
    private volatile int frameWidth = 1280;
    private volatile int frameHeight = 720;
    private volatile long frameCounter;
    private volatile byte[] latestFrame;
    private Thread pumpThread;
    private WebcamDevice[] cachedDevices = new WebcamDevice[0];

    @Override
    public WebcamDevice[] enumerateDevices() {
        if (!SCCaptureLib.available()) return new WebcamDevice[0];
        int count = SCCaptureLib.get().dorlalix_webcam_get_device_count();
        if (count <= 0) {
            cachedDevices = new WebcamDevice[0];
            return cachedDevices;
        }
        Memory idBuf = new Memory(ID_BUF_LEN);
        Memory nameBuf = new Memory(NAME_BUF_LEN);
        Memory isBuiltIn = new Memory(4);
        Memory isContinuity = new Memory(4);
        List<WebcamDevice> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int rc = SCCaptureLib.get().dorlalix_webcam_get_device_info(
                i, idBuf, ID_BUF_LEN, nameBuf, NAME_BUF_LEN, isBuiltIn, isContinuity);
            // A device whose info call fails is skipped, so array positions may not equal device
            // indices; WebcamDevice keeps the native index i.
            if (rc != 0) continue;
            String id = idBuf.getString(0L, "UTF-8");
            String name = nameBuf.getString(0L, "UTF-8");
            // Continuity takes precedence over the built-in flag when both are set.
            String tag = isContinuity.getInt(0L) != 0
                ? "Continuity"
                : (isBuiltIn.getInt(0L) != 0 ? "Built-in" : "External");
            out.add(new WebcamDevice(i, name, tag, id));
        }
        cachedDevices = out.toArray(new WebcamDevice[0]);
        return cachedDevices;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns a {@link CaptureStartResult} whose {@code reason} maps the
     * native rc per {@link CaptureFailureReason#fromRc(int)}. On success, waits
     * up to 1500 ms for the first frame.</p>
     */
    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        // Restarting first stops the pump and native session, so only one pump thread ever exists.
        if (running) stop();
        if (!SCCaptureLib.available()) {
            DorlaLixClient.LOGGER.warn("[AVWebcam] cannot start — dylib unavailable: {}",
                SCCaptureLib.loadError());
            return CaptureStartResult.fail(
                CaptureFailureReason.UNKNOWN,
                "AVCaptureDevice dylib unavailable: " + SCCaptureLib.loadError());
        }
        // Refresh the device cache when the index falls outside it.
        if (deviceIndex < 0 || deviceIndex >= cachedDevices.length) {
            enumerateDevices();
        }
        String deviceId = "";
        if (deviceIndex >= 0 && deviceIndex < cachedDevices.length) {
            String cachedId = cachedDevices[deviceIndex].id();
            if (cachedId != null) deviceId = cachedId;
        }
        Memory idMem;
        if (deviceId.isEmpty()) {
            // An empty string selects the default device.
            idMem = new Memory(1);
            idMem.setByte(0L, (byte) 0);
        } else {
            byte[] bytes = deviceId.getBytes(StandardCharsets.UTF_8);
            // The native side expects a NUL-terminated UTF-8 string, so one extra byte is
            // allocated for the terminator.
            idMem = new Memory(bytes.length + 1);
            idMem.write(0L, bytes, 0, bytes.length);
            idMem.setByte(bytes.length, (byte) 0);
        }
        // Map the capture interval to a frame rate, clamped to 1..60; 30 by default.
        int fps = captureIntervalMs > 0 ? Math.max(1, Math.min(60, 1000 / captureIntervalMs)) : 30;

        // frameWidth and frameHeight are the requested size. They start at 1280x720 and later hold
        // the last drained frame's size.
        int rc = SCCaptureLib.get().dorlalix_webcam_start(idMem, frameWidth, frameHeight, fps);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn(
                "[AVWebcam] start returned {} — likely Camera permission denied or device in use",
                rc);
            return CaptureStartResult.fail(
                CaptureFailureReason.fromRc(rc),
                "AVCaptureDevice native start failed with rc=" + rc);
        }
        // Buffers are allocated only after a successful start and before the pump starts, which
        // reads them without null checks.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        outWidthPtr = new Memory(4);
        outHeightPtr = new Memory(4);
        // running must be true before the thread starts or pumpLoop exits at once.
        running = true;
        frameCounter = 0L;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-AVWebcamPump");
        pumpThread.setDaemon(true);
        pumpThread.start();
        DorlaLixClient.LOGGER.info(
            "[AVWebcam] webcam capture started (device='{}', target {}×{} @ {}fps)",
            deviceId.isEmpty() ? "<default>" : deviceId, frameWidth, frameHeight, fps);
        // Blocks up to 1500 ms; the result reflects whether a frame arrived, even though capture
        // already started.
        return WebcamCapture.awaitFirstFrame(this, DEFAULT_START_TIMEOUT_MS);
    }

    @Override
    public void stop() {
        running = false;
        if (pumpThread != null) {
            try {
                // Bounded join: a drain call hung in native code does not block stop beyond 3 s,
                // and the buffers are dropped regardless.
                pumpThread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pumpThread = null;
        }
        if (SCCaptureLib.available()) {
            try {
                SCCaptureLib.get().dorlalix_webcam_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[AVWebcam] stop threw: {}", t.getMessage());
            }
        }
        latestFrame = null;
        drainBuffer = null;
        outWidthPtr = null;
        outHeightPtr = null;
        DorlaLixClient.LOGGER.info("[AVWebcam] webcam capture stopped");
    }

    @Override
    public byte[] getLatestFrame() {
        return latestFrame;
    }

    @Override
    public int getFrameWidth() {
        return frameWidth;
    }

    @Override
    public int getFrameHeight() {
        return frameHeight;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public long getFrameCounter() {
        return frameCounter;
    }

    @Override
    public int getPixelFormat() {
        // Fixed constant reported for every frame from this backend.
        return PIXEL_FORMAT_BGRA;
    }

    private void pumpLoop() {
        while (running) {
            int n;
            try {
                n = SCCaptureLib.get().dorlalix_webcam_drain_frame(
                    drainBuffer, DRAIN_BUFFER_BYTES, outWidthPtr, outHeightPtr);
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[AVWebcam] drain threw: {}", t.getMessage());
                // Any native failure ends the pump, but running stays true until stop is called.
                break;
            }
            if (n > 0) {
                int w = outWidthPtr.getInt(0L);
                int h = outHeightPtr.getInt(0L);
                // The bytes are copied into a fresh array, so consumers never see the reused
                // native buffer being overwritten.
                byte[] chunk = drainBuffer.getByteArray(0L, n);
                // Frame published before its dimensions, so a reader may briefly pair a new frame
                // with old width and height.
                latestFrame = chunk;
                frameWidth = w;
                frameHeight = h;
                frameCounter++;
            }
            try {
                // Poll for a fresh frame every 15 ms.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
