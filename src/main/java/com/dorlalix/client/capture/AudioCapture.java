package com.dorlalix.client.capture;

public interface AudioCapture {
    void start();

    /**
     * Start audio capture on a specific named device. By default deviceId is
     * ignored and this falls back to {@link #start()}. Only backends with
     * real multi-device selection should override.
     */
    default void start(String deviceId) {
        // The deviceId is dropped entirely, so callers get the backend's default source.
        start();
    }

    void stop();

    /**
     * Enumerate available audio input sources for the picker. Backends
     * without device selection return an empty array.
     */
    default MicDevice[] enumerateMicDevices() {
        return new MicDevice[0];
    }

    byte[] drainPcmBuffer();

    int getSampleRate();

    int getChannels();

    boolean isRunning();

    /**
     * Backends capture microphone-only unless they override this.
     */
    default boolean supportsDesktopLoopback() {
        return false;
    }
}
