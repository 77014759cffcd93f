package com.dorlalix.client;

import com.dorlalix.client.config.DorlaLixClientConfig;

/**
 * Static tracker for the start/end of a client-hosted broadcast for the
 * post-session feedback card.
 *
 * <p>The qualification logic lives in {@link #onStreamEnd()}:
 *
 * <ul>
 *   <li>Track must have been alive for at least 5 minutes (anti-spam floor)</li>
 *   <li>Card must not have been displayed in the last 7 days (cooldown)</li>
 *   <li>No other broadcast must still be active</li>
 * </ul>
 */
public final class SessionTracker {

    /**
     * Five minutes in milliseconds: 300000.
     */
    private static final long QUALIFYING_THRESHOLD_MS = 5L * 60L * 1000L;
    /**
     * Seven days in milliseconds: 604800000.
     */
    private static final long COOLDOWN_MS = 7L * 24L * 60L * 60L * 1000L;

    /** Timestamp at which the first broadcaster connected, or {@code 0} when idle. */
    private static long streamStartedAtMs = 0L;

    private SessionTracker() {}

    /** Called when a broadcast becomes active. Idempotent — only the first call records the start. */
    public static void onStreamStart() {
        if (streamStartedAtMs == 0L) {
            streamStartedAtMs = System.currentTimeMillis();
        }
    }

    /**
     * Called when a broadcast ends. Evaluates qualification + cooldown and
     * marks the post-session card as pending if everything lines up.
     */
    public static void onStreamEnd() {
        // While another broadcast is still active the start timestamp is kept, so the session
        // spans from the first start to the last end.
        if (DorlaLixClientState.isStreaming()) return;
        if (streamStartedAtMs == 0L) return;

        long duration = System.currentTimeMillis() - streamStartedAtMs;
        // Cleared before the checks so a short or cooled-down session is discarded rather than
        // counted again.
        streamStartedAtMs = 0L;

        if (duration < QUALIFYING_THRESHOLD_MS) return;

        long now = System.currentTimeMillis();
        long lastShown = DorlaLixClientConfig.getPostSessionCardLastShownAt();
        // A stored last-shown value of 0 means the card shows as soon as the duration qualifies.
        if (now - lastShown < COOLDOWN_MS) return;

        DorlaLixClientConfig.markPostSessionPending(duration);
    }
}
