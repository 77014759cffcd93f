package com.dorlalix.client.capture;

/**
 * Platform-specific capture for video input devices (webcams).
 *
 * <p>Each backend declares the byte format of buffers returned by
 * {@link #getLatestFrame()} via {@link #getPixelFormat()}.</p>
 */
public interface WebcamCapture {

    /** Default timeout for waiting on the first frame. */
    int DEFAULT_START_TIMEOUT_MS = 1500;

    /** Enumerate all available video capture devices. */
    WebcamDevice[] enumerateDevices();

    /**
     * Start capture from the given device.
     *
     * @param deviceIndex one of {@link #enumerateDevices()}'s entries.
     * @param timeoutMs   max time to wait for the first frame.
     */
    CaptureStartResult start(int deviceIndex, int timeoutMs);

    /** Stop capture. */
    void stop();

    /**
     * @return the most recent frame, or null if no frame has been
     *         captured yet. Bytes are laid out per {@link #getPixelFormat()}.
     */
    byte[] getLatestFrame();

    /** Width of the most recent frame. */
    int getFrameWidth();

    /** Height of the most recent frame. */
    int getFrameHeight();

    /** @return true while capture is running. */
    boolean isRunning();

    /**
     * @return a counter of frames published to {@link #getLatestFrame()}.
     */
    long getFrameCounter();

    /**
     * @return the byte format of buffers returned by {@link #getLatestFrame()}.
     *         Defaults to {@link #PIXEL_FORMAT_BGR}.
     */
    default int getPixelFormat() { return PIXEL_FORMAT_BGR; }

    /** BGR24 byte order (blue/green/red). */
    int PIXEL_FORMAT_BGR = 0;

    /** BGRA32 byte order (blue/green/red/alpha). */
    int PIXEL_FORMAT_BGRA = 1;

    /**
     * Wait for the first frame, or fail if it doesn't appear
     * within {@code timeoutMs}. Stops the capture on failure.
     *
     * @param capture the in-progress capture (should already be started).
     * @param timeoutMs max time to wait for {@link #getFrameCounter()} to advance.
     * @return {@link CaptureStartResult#ok()} on first frame, or a failure result.
     */
    static CaptureStartResult awaitFirstFrame(WebcamCapture capture, int timeoutMs) {
        // Multiplying in long avoids int overflow, e.g. 1500 ms is 1,500,000,000 ns.
        long deadlineNanos = System.nanoTime() + timeoutMs * 1_000_000L;
        // Poll at 20ms intervals until a frame arrives or the deadline passes.
        while (System.nanoTime() < deadlineNanos) {
            // Checked before isRunning so a frame that arrived just before the thread exited still
            // counts as success.
            if (capture.getFrameCounter() > 0) {
                return CaptureStartResult.ok();
            }
            if (!capture.isRunning()) {
                // Capture thread exited before pushing a frame.
                capture.stop();
                return CaptureStartResult.fail(
                    CaptureFailureReason.UNKNOWN,
                    "capture thread exited before first frame");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait early and is reported as a timeout.
                break;
            }
        }
        // Stop the capture before signalling failure.
        capture.stop();
        return CaptureStartResult.fail(
            CaptureFailureReason.UNKNOWN,
            "first frame not received within " + timeoutMs + " ms");
    }
}
