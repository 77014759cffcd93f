package com.dorlalix.client.livekit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import livekit.proto.ParticipantProto;
import livekit.proto.RoomProto;

/**
 * Tracks connected web-viewer participants in the room and
 * publishes the live count to {@link DorlaLixClientState}.
 *
 * <h3>Participant identification</h3>
 * A participant is counted as a web viewer when its own metadata is a JSON
 * object with {@code "kind": "web-viewer"}.
 *
 * <h3>Event wiring</h3>
 * Implements {@link RoomEventDispatcher.RoomEventListener} and handles:
 * <ul>
 *   <li>{@code ParticipantConnected} — adds identity if metadata matches</li>
 *   <li>{@code ParticipantDisconnected} — removes identity</li>
 *   <li>{@code ParticipantMetadataChanged} — updates set (viewer could become non-viewer or vice versa)</li>
 *   <li>{@code Disconnected} — clears all tracked viewers</li>
 * </ul>
 *
 * Thread-safety: all mutation is in synchronized methods.
 */
public final class WebViewerCounter implements RoomEventDispatcher.RoomEventListener {

    private static final String WEB_VIEWER_KIND = "web-viewer";

    /**
     * Minimum milliseconds between {@link DorlaLixClientState#setWebViewerCount}
     * calls, coalescing bursts of join/leave events.
     */
    private static final long DEBOUNCE_MS = 500L;

    private final Set<String> webViewers = new HashSet<>();
    private long nextAllowedUpdateMs = 0L;
    private boolean followUpScheduled = false;

    @Override
    public synchronized void onRoomEvent(RoomProto.RoomEvent event) {
        boolean dirty = false;

        if (event.hasParticipantConnected()) {
            var info = event.getParticipantConnected().getInfo().getInfo();
            boolean matched = isWebViewer(info);
            DorlaLixClient.LOGGER.info("[WebViewers] participantConnected identity={} metadata='{}' isWebViewer={}",
                    info.getIdentity(), info.getMetadata(), matched);
            // add returns false when the identity is already counted, so a duplicate connect does
            // not trigger a publish.
            if (matched) dirty = webViewers.add(info.getIdentity());
        } else if (event.hasParticipantDisconnected()) {
            String identity = event.getParticipantDisconnected().getParticipantIdentity();
            boolean was = webViewers.contains(identity);
            DorlaLixClient.LOGGER.info("[WebViewers] participantDisconnected identity={} wasCounted={}", identity, was);
            // remove is a no-op for identities that were never counted, so the count is not
            // republished when a non-viewer leaves.
            dirty = webViewers.remove(identity);
        } else if (event.hasParticipantMetadataChanged()) {
            var change = event.getParticipantMetadataChanged();
            String identity = change.getParticipantIdentity();
            String metadata = change.getMetadata();
            boolean matched = parseIsWebViewer(metadata);
            DorlaLixClient.LOGGER.info("[WebViewers] participantMetadataChanged identity={} metadata='{}' isWebViewer={}",
                    identity, metadata, matched);
            // Metadata can change at runtime, so add or remove accordingly.
            if (matched) {
                dirty = webViewers.add(identity);
            } else {
                dirty = webViewers.remove(identity);
            }
        } else if (event.hasDisconnected() && !webViewers.isEmpty()) {
            // Room gone → nobody watching anymore, reset the count.
            DorlaLixClient.LOGGER.info("[WebViewers] room disconnected — clearing {} tracked viewers", webViewers.size());
            webViewers.clear();
            dirty = true;
        }

        if (dirty) {
            // Debounce rapid bursts. The set is always updated, but publishing
            // is skipped during the cooldown; a follow-up at the end of the
            // window publishes the latest count.
            long now = System.currentTimeMillis();
            if (now < nextAllowedUpdateMs) {
                if (!followUpScheduled) {
                    followUpScheduled = true;
                    CompletableFuture.delayedExecutor(nextAllowedUpdateMs - now, TimeUnit.MILLISECONDS)
                            .execute(this::publishFollowUp);
                }
                return;
            }
            nextAllowedUpdateMs = now + DEBOUNCE_MS;
            DorlaLixClient.LOGGER.info("[WebViewers] count → {}", webViewers.size());
            DorlaLixClientState.setWebViewerCount(webViewers.size());
        }
    }

    /** Publishes the count left unpublished by changes inside the cooldown. */
    private synchronized void publishFollowUp() {
        followUpScheduled = false;
        nextAllowedUpdateMs = System.currentTimeMillis() + DEBOUNCE_MS;
        DorlaLixClient.LOGGER.info("[WebViewers] count → {}", webViewers.size());
        DorlaLixClientState.setWebViewerCount(webViewers.size());
    }

    /** Clears tracked viewers and publishes a zero count. */
    public synchronized void reset() {
        webViewers.clear();
        // reset() publishes at once, bypassing the debounce, and leaves nextAllowedUpdateMs
        // unchanged.
        DorlaLixClientState.setWebViewerCount(0);
    }

    private static boolean isWebViewer(ParticipantProto.ParticipantInfo info) {
        return parseIsWebViewer(info.getMetadata());
    }

    private static boolean parseIsWebViewer(String metadata) {
        // A null or empty metadata string never counts as a web viewer.
        if (metadata == null || metadata.isEmpty()) return false;
        try {
            JsonObject obj = JsonParser.parseString(metadata).getAsJsonObject();
            // A "kind" value that is not a string, or top-level JSON that is not an object, throws
            // and is handled below as not a viewer.
            return obj.has("kind") && WEB_VIEWER_KIND.equals(obj.get("kind").getAsString());
        } catch (Exception e) {
            // Metadata that is not a JSON object with a string "kind" is not a web viewer.
            DorlaLixClient.LOGGER.debug("Non-JSON participant metadata: {}", metadata);
            return false;
        }
    }
}
