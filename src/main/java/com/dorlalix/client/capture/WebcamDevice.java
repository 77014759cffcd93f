package com.dorlalix.client.capture;

/**
 * Information about a video capture device (webcam).
 * @param index 0-based device index
 * @param name Human-readable device name
 * @param version Device driver version string
 * @param id Stable device identifier; may be null for backends that don't
 *           provide one.
 */
public record WebcamDevice(int index, String name, String version, String id) {
    /** Constructor for callers that don't have an id. */
    public WebcamDevice(int index, String name, String version) {
        // Id stays null for backends that have no stable identifier.
        this(index, name, version, null);
    }
}
