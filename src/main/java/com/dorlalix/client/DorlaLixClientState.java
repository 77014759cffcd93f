package com.dorlalix.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Shared state for tracking DorlaLix connection and streaming status.
 * A timeout (100 ticks ~ 5s) guards against the handshake never being
 * answered.
 */
public final class DorlaLixClientState {

    /** Maximum ticks to wait for a handshake response (~5 seconds at 20 TPS). */
    public static final int HANDSHAKE_TIMEOUT_TICKS = 100;

    /**
     * Without a reset, the state moves only forward from NOT_SENT to PENDING, then to RECEIVED or
     * TIMEOUT.
     */
    public enum HandshakeState {
        /** Handshake not yet sent. */
        NOT_SENT,
        /** Handshake packet sent, waiting for response or timeout. */
        PENDING,
        /** Server responded — mod is installed on the server. */
        RECEIVED,
        /** Timeout expired without a response — mod likely not on server. */
        TIMEOUT
    }

    private static HandshakeState handshakeState = HandshakeState.NOT_SENT;

    /**
     * Game tick when the handshake was sent (used for timeout calculation).
     */
    private static long handshakeSentTick = 0;

    /**
     * Whether the license has been verified as valid.
     */
    private static boolean licenseValid = false;

    /** DorlaLix mod version reported by the connected server. */
    private static String serverModVersion = null;

    /** Whether we are currently streaming (camera or screen share active). */
    private static boolean streaming = false;

    // ──── Stream sub-type state ────

    /** Whether the camera stream is currently active. */
    private static boolean cameraOn = false;

    /** Whether screen sharing is currently active. */
    private static boolean screenSharing = false;

    /**
     * Set when the user requests camera ON before the camera track is published.
     */
    private static volatile boolean pendingCameraStart = false;

    /**
     * Set when the user requests screen-share ON before the screen track is published.
     */
    private static volatile boolean pendingScreenStart = false;

    /** LiveKit track SID for the camera stream, if active. */
    private static String localCameraTrackId = null;

    /** LiveKit track SID for the screen-share stream, if active. */
    private static String localScreenTrackId = null;

    /** LiveKit JWT token for connecting to the SFU. */
    private static String liveKitToken = null;

    /** LiveKit server WebSocket URL. */
    private static String liveKitServerUrl = null;

    /** LiveKit room name. */
    private static String liveKitRoomName = null;

    /** True if the jar's platform doesn't match the platform the client runs on. */
    private static volatile boolean platformMismatch = false;

    /** Platform name of the installed DorlaLix jar (e.g. "windows-x86_64"). Null if unknown. */
    private static volatile String jarPlatform = null;

    /** Platform name detected at runtime (e.g. "linux-x86_64"). Null if unknown. */
    private static volatile String runtimePlatform = null;

    // ──── Viewer names ────

    /**
     * Names of players who can see our stream.
     */
    private static List<String> currentViewers = List.of();

    /**
     * True if the server currently allows shared web streaming.
     */
    private static volatile boolean serverAllowsWebSharing = false;

    /**
     * True while we believe a shared web stream is active.
     */
    private static volatile boolean webSharingActive = false;

    /**
     * Null when no web share is active; cleared together with the URL, expiry and count by
     * clearActiveShare.
     */
    private static volatile String activeShareCode = null;

    private static volatile String activeShareUrl = null;

    /** 0 when no share is active; otherwise an epoch-millis expiry. */
    private static volatile long activeShareExpiresAt = 0L;

    /**
     * Most-recently-observed web viewer count for the active share.
     */
    private static volatile int webViewerCount = 0;

    // ──── Visible streamers ────

    /**
     * A streamer visible to the local player.
     */
    public record VisibleStreamer(UUID uuid, String name, List<String> trackTypes) {
    }

    /** UUID → name + track types for all visible remote streamers. */
    private static final Map<UUID, VisibleStreamer> visibleStreamers = new ConcurrentHashMap<>();

    // ──── Stream entry (derived list for the nearby tab) ────

    /**
     * A single entry in the "Nearby" screen-share tab — one player sharing
     * their screen.
     *
     * @param playerName   display name of the screen sharer
     * @param trackType    always "screen" (the tab only shows screen shares)
     * @param streamerUuid UUID of the streamer
     */
    public record StreamEntry(String playerName, String trackType, UUID streamerUuid) {
    }

    /**
     * Holds static state only, so it is never instantiated.
     */
    private DorlaLixClientState() {
    }

    // ──── Handshake state ────

    public static HandshakeState getHandshakeState() {
        return handshakeState;
    }

    public static void setHandshakeState(HandshakeState state) {
        handshakeState = state;
    }

    /**
     * Marks that the handshake packet has been sent and records the tick for
     * timeout tracking.
     */
    public static void setHandshakeSent(long currentTick) {
        // State and tick are set together so a timeout check never compares against the tick of an
        // earlier send.
        handshakeState = HandshakeState.PENDING;
        handshakeSentTick = currentTick;
    }

    /**
     * Returns the tick when the handshake was sent.
     */
    public static long getHandshakeSentTick() {
        return handshakeSentTick;
    }

    /**
     * Checks if the handshake response is overdue and transitions to TIMEOUT if
     * so.
     *
     * @param currentTick the current game tick
     *
     * @return true if the state just transitioned to TIMEOUT
     */
    public static boolean checkHandshakeTimeout(long currentTick) {
        if (handshakeState == HandshakeState.PENDING
                && currentTick - handshakeSentTick > HANDSHAKE_TIMEOUT_TICKS) {
            handshakeState = HandshakeState.TIMEOUT;
            return true;
        }
        return false;
    }

    // ──── Platform mismatch ────

    /**
     * Marks that the jar's platform doesn't match the runtime platform.
     *
     * @param jar     platform name of the installed jar
     * @param runtime platform name detected at runtime
     */
    public static void markPlatformMismatch(String jar, String runtime) {
        platformMismatch = true;
        jarPlatform = jar;
        runtimePlatform = runtime;
    }

    public static boolean isPlatformMismatched() {
        return platformMismatch;
    }

    /** Platform string of the installed jar, e.g. "windows-x86_64". Null if unknown. */
    public static String getJarPlatform() {
        return jarPlatform;
    }

    /** Platform string detected at runtime. Null if unknown. */
    public static String getRuntimePlatform() {
        return runtimePlatform;
    }

    // ──── License ────

    public static boolean isLicenseValid() {
        return licenseValid;
    }

    public static void setLicenseValid(boolean valid) {
        licenseValid = valid;
    }

    // ──── Server mod version ────

    public static String getServerModVersion() {
        return serverModVersion;
    }

    public static void setServerModVersion(String version) {
        serverModVersion = version;
    }

    // ──── Stream toggle state ────

    public static boolean isStreaming() {
        return streaming;
    }

    /**
     * This writes the aggregate directly and can disagree with cameraOn and screenSharing until
     * the next setter recomputes it.
     */
    public static void setStreaming(boolean value) {
        streaming = value;
    }

    public static boolean isCameraOn() {
        return cameraOn;
    }

    public static void setCameraOn(boolean value) {
        cameraOn = value;
        // The aggregate streaming flag is recomputed from both sub-flags, so turning the camera
        // off while screen sharing keeps streaming true.
        streaming = cameraOn || screenSharing;
    }

    public static boolean isScreenSharing() {
        return screenSharing;
    }

    public static void setScreenSharing(boolean value) {
        screenSharing = value;
        // Same recomputation as for the camera, so streaming stays true while either source is on.
        streaming = cameraOn || screenSharing;
    }

    // ──── Pending start flags ────

    /**
     * Whether the user requested camera-on and it is still pending.
     */
    public static boolean isPendingCameraStart() {
        return pendingCameraStart;
    }

    public static void setPendingCameraStart(boolean value) {
        pendingCameraStart = value;
    }

    /**
     * Whether the user requested screen-share-on and it is still pending.
     */
    public static boolean isPendingScreenStart() {
        return pendingScreenStart;
    }

    public static void setPendingScreenStart(boolean value) {
        pendingScreenStart = value;
    }

    /** Local camera LiveKit track SID. */
    public static String getLocalCameraTrackId() {
        return localCameraTrackId;
    }

    public static void setLocalCameraTrackId(String id) {
        localCameraTrackId = id;
    }

    /** Local screen-share LiveKit track SID. */
    public static String getLocalScreenTrackId() {
        return localScreenTrackId;
    }

    public static void setLocalScreenTrackId(String id) {
        localScreenTrackId = id;
    }

    /** Returns the camera track ID, or the screen track ID if no camera track is set. */
    public static String getLocalTrackId() {
        // The camera track wins whenever both tracks are set; the screen track is returned only
        // when no camera track exists.
        return localCameraTrackId != null ? localCameraTrackId : localScreenTrackId;
    }

    // ──── LiveKit connection info ────

    public static String getLiveKitToken() {
        return liveKitToken;
    }

    public static void setLiveKitToken(String token) {
        liveKitToken = token;
    }

    public static String getLiveKitServerUrl() {
        return liveKitServerUrl;
    }

    public static void setLiveKitServerUrl(String url) {
        liveKitServerUrl = url;
    }

    public static String getLiveKitRoomName() {
        return liveKitRoomName;
    }

    public static void setLiveKitRoomName(String room) {
        liveKitRoomName = room;
    }

    // ──── Visible streamer tracking ────

    /**
     * Registers a visible streamer.
     */
    public static void addVisibleStreamer(UUID uuid, String name, List<String> trackTypes) {
        // A second call for the same UUID replaces the earlier entry, so each streamer appears at
        // most once.
        visibleStreamers.put(uuid, new VisibleStreamer(uuid, name, trackTypes));
    }

    /**
     * Removes a streamer from the visible set.
     */
    public static void removeVisibleStreamer(UUID uuid) {
        visibleStreamers.remove(uuid);
    }

    /**
     * Returns a live view of all visible streamers.
     */
    public static Collection<VisibleStreamer> getVisibleStreamers() {
        // The returned view is backed by the concurrent map, so it reflects later adds and
        // removals and iterating it never throws a concurrent-modification error.
        return visibleStreamers.values();
    }

    /**
     * Returns the number of visible streamers (for badge display).
     */
    public static int getVisibleStreamerCount() {
        return visibleStreamers.size();
    }

    // ──── Nearby screen shares (for the "Nearby" tab) ────

    /**
     * Returns all active screen shares from nearby players.
     * Only includes screen shares (camera is not relevant for the nearby tab).
     * Includes the local screen share if currently sharing.
     */
    public static List<StreamEntry> getNearbyScreenShares() {
        // Builds a fresh list on each call; an empty list means no one, the local player included,
        // is sharing a screen.
        List<StreamEntry> entries = new ArrayList<>();

        // Include local screen share
        if (screenSharing) {
            class_310 mc = class_310.method_1551();
            // No local entry is added while there is no player, as before joining a world, even if
            // screenSharing is still set.
            if (mc.field_1724 != null) {
                entries.add(new StreamEntry(
                        mc.field_1724.method_7334().name(),
                        "screen",
                        mc.field_1724.method_5667()));
            }
        }

        // Include remote screen shares
        for (VisibleStreamer streamer : visibleStreamers.values()) {
            // A streamer listing "screen" more than once gets one entry per occurrence.
            for (String trackType : streamer.trackTypes()) {
                if ("screen".equals(trackType)) {
                    entries.add(new StreamEntry(streamer.name(), trackType, streamer.uuid()));
                }
            }
        }

        return entries;
    }

    // ──── Viewer names ────

    public static List<String> getViewerNames() {
        return currentViewers;
    }

    public static void setViewerNames(List<String> names) {
        // The list is copied into an immutable one, so later changes by the caller are not seen
        // and readers can hand it out freely. A null list or a null element makes copyOf throw.
        currentViewers = List.copyOf(names);
    }

    public static int getViewerCount() {
        return currentViewers.size();
    }

    // ──── Shared web streaming ────

    public static boolean isServerAllowsWebSharing() {
        return serverAllowsWebSharing;
    }

    public static void setServerAllowsWebSharing(boolean allow) {
        serverAllowsWebSharing = allow;
    }

    public static boolean isWebSharingActive() {
        return webSharingActive;
    }

    public static void setWebSharingActive(boolean active) {
        webSharingActive = active;
    }

    public static String getActiveShareCode() {
        return activeShareCode;
    }

    public static void setActiveShareCode(String code) {
        activeShareCode = code;
    }

    public static String getActiveShareUrl() {
        return activeShareUrl;
    }

    public static void setActiveShareUrl(String url) {
        activeShareUrl = url;
    }

    public static long getActiveShareExpiresAt() {
        return activeShareExpiresAt;
    }

    public static void setActiveShareExpiresAt(long epochMillis) {
        activeShareExpiresAt = epochMillis;
    }

    public static int getWebViewerCount() {
        return webViewerCount;
    }

    public static void setWebViewerCount(int n) {
        webViewerCount = n;
    }

    /**
     * Clears every active-share piece of state.
     */
    public static void clearActiveShare() {
        webSharingActive = false;
        activeShareCode = null;
        activeShareUrl = null;
        activeShareExpiresAt = 0L;
        webViewerCount = 0;
    }

    /**
     * Clears all streaming state when access is revoked.
     */
    public static void revokeStreaming() {
        // Web-share state and the handshake are left untouched here; only reset clears those.
        licenseValid = false;
        streaming = false;
        cameraOn = false;
        screenSharing = false;
        pendingCameraStart = false;
        pendingScreenStart = false;
        localCameraTrackId = null;
        localScreenTrackId = null;
        liveKitToken = null;
        liveKitServerUrl = null;
        liveKitRoomName = null;
        currentViewers = List.of();
        visibleStreamers.clear();
    }

    /**
     * Resets all per-session state, including the handshake.
     */
    public static void reset() {
        // Unlike revokeStreaming, this also clears the handshake, the server version and all
        // web-share state.
        handshakeState = HandshakeState.NOT_SENT;
        handshakeSentTick = 0;
        licenseValid = false;
        serverModVersion = null;
        streaming = false;
        cameraOn = false;
        screenSharing = false;
        pendingCameraStart = false;
        pendingScreenStart = false;
        localCameraTrackId = null;
        localScreenTrackId = null;
        liveKitToken = null;
        liveKitServerUrl = null;
        liveKitRoomName = null;
        currentViewers = List.of();
        visibleStreamers.clear();
        // Web-share state is also session-scoped.
        serverAllowsWebSharing = false;
        // Shares the active-share clearing with callers that stop only the web share.
        clearActiveShare();
    }

    /**
     * Returns a list of active stream type names based on current state.
     *
     * @return list containing "camera" and/or "screen"
     */
    public static List<String> getActiveTrackTypes() {
        // A new list is built each call, so callers may change it; it is empty when neither camera
        // nor screen is on.
        List<String> types = new ArrayList<>();
        if (cameraOn)
            types.add("camera");
        if (screenSharing)
            types.add("screen");
        return types;
    }
}
