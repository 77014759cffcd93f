package com.dorlalix.client.capture;

/**
 * Platform-specific screen capture interface.
 */
public interface ScreenCapture {

    /** Enumerate all available monitors. */
    MonitorInfo[] enumerateMonitors();

    /**
     * Capture a region of the screen. The byte layout is given by
     * {@link #getPixelFormat()}.
     *
     * @param x      Left edge of region
     * @param y      Top edge of region
     * @param width  Region width in pixels
     * @param height Region height in pixels
     * @return pixel bytes, or null on error
     */
    byte[] captureRegion(int x, int y, int width, int height);

    /**
     * Capture the entire specified monitor.
     *
     * @param monitor The {@link MonitorInfo} to capture
     * @return pixel bytes, or null on error
     */
    default byte[] captureMonitor(MonitorInfo monitor) {
        // Passes the monitor's full bounds as the region.
        return captureRegion(monitor.x(), monitor.y(), monitor.width(), monitor.height());
    }

    /**
     * @return the pixel format of the byte array returned by
     *         {@link #captureRegion}; defaults to {@link #PIXEL_FORMAT_BGR}.
     */
    default int getPixelFormat() { return PIXEL_FORMAT_BGR; }

    /** Blue/green/red byte order. */
    int PIXEL_FORMAT_BGR = 0;

    /** Blue/green/red/alpha byte order. */
    int PIXEL_FORMAT_BGRA = 1;

    /**
     * @return the most recently captured monitor's metadata, or
     *         {@code null} if none is known.
     */
    default MonitorInfo getDiscoveredMonitor() { return null; }

    /**
     * @return the number of capture restarts since the screen capture
     *         path was initialised.
     */
    default int getCaptureRestarts() { return 0; }

    /** Release any resources held by this screen capture instance. */
    default void close() {}
}
