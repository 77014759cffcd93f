package com.dorlalix.client.capture;

/**
 * Outcome of a {@code start(...)} call on a webcam-shaped capture.
 *
 * <p>Implementations populate {@link #reason} and {@link #details} on
 * failure. The success path leaves both fields null.</p>
 */
public record CaptureStartResult(
    boolean success,
    CaptureFailureReason reason,
    String details
) {
    /** Convenience for the success path. */
    public static CaptureStartResult ok() {
        // Only successful results carry null reason and details; fail() may still receive nulls
        // from callers.
        return new CaptureStartResult(true, null, null);
    }

    /** Convenience for the failure path. */
    public static CaptureStartResult fail(CaptureFailureReason reason, String details) {
        return new CaptureStartResult(false, reason, details);
    }
}
