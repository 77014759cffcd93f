package com.dorlalix.client.capture;

/**
 * Why a capture source failed to start. Mapping from native rc codes lives
 * in {@link #fromRc(int)}; unmapped codes become {@link #UNKNOWN}.
 */
public enum CaptureFailureReason {
    PERMISSION_DENIED,
    DEVICE_BUSY,
    DEVICE_NOT_FOUND,
    FORMAT_UNAVAILABLE,
    DECODER_MISSING,
    UNKNOWN;

    /**
     * Map a native rc code from the {@code dorlalix_*_start} family into
     * the reason enum.
     */
    public static CaptureFailureReason fromRc(int rc) {
        // Codes here come from the dorlalix_*_start functions. Any other value, including
        // negative ones, maps to UNKNOWN.
        return switch (rc) {
            case 3  -> PERMISSION_DENIED;
            case 4  -> DEVICE_BUSY;
            case 2  -> DEVICE_NOT_FOUND;
            case 13 -> FORMAT_UNAVAILABLE;
            case 14 -> DECODER_MISSING;
            default -> UNKNOWN;
        };
    }
}
