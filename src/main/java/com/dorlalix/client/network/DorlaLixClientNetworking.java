package com.dorlalix.client.network;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.compat.UpdateUiCompat;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.client.update.UpdateToastNotifier;
import com.dorlalix.client.voice.VoiceClientManager;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;
import com.dorlalix.network.payloads.VoiceConnectS2C;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client-side handlers for DorlaLix S2C payloads. They update
 * {@link DorlaLixClientState} and trigger the related side-effects.
 */
public final class DorlaLixClientNetworking {

    private DorlaLixClientNetworking() {}

    /** Hands the server-issued voice connect grant to the voice client. */
    public static void handleVoiceConnectResponse(VoiceConnectS2C payload) {
        VoiceClientManager.onGrant(payload);
    }

    /**
     * Handshake reply: records server state, shows update notices, then connects voice and sends
     * consent. Consent is sent whether or not the license is valid.
     */
    public static void handleHandshakeResponse(HandshakeResponseS2C payload) {
        DorlaLixClient.LOGGER.info("[Handshake] Response received from server!");
        DorlaLixClient.LOGGER.info("[Handshake] Server version: {}, protocol: {}",
                payload.serverModVersion(), payload.protocolVersion());
        DorlaLixClient.LOGGER.info("[Handshake] License valid: {}",
                payload.licenseValid());
        if (payload.message() != null) {
            DorlaLixClient.LOGGER.info("[Handshake] Server message: {}",
                    payload.message());
        }

        // RECEIVED is set before the license and version fields, so readers of the state can
        // briefly see RECEIVED with the previous values.
        DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
        DorlaLixClientState.setLicenseValid(payload.licenseValid());
        DorlaLixClientState.setServerModVersion(payload.serverModVersion());
        DorlaLixClientState.setServerAllowsWebSharing(payload.allowWebSharing());

        if (payload.message() != null && !payload.licenseValid()) {
            DorlaLixClient.LOGGER.warn(
                    "[Handshake] Features disabled: {}", payload.message());
        }

        // The toast and the chat line below both read what populate stores, so populate must come
        // first. A server that knows no latest version (its licence was never validated) leaves
        // the client's own update check in place instead of marking the client up to date.
        if (payload.latestVersion() != null) {
            UpdateState.populate(payload.latestVersion(), payload.releaseUrl(), false);
        }
        UpdateToastNotifier.fireIfOutdated();

        // Chat is shown at most once per join; markChatShown runs even when there is no player, so
        // a missing player still uses up that join's message.
        if (UpdateState.isOutdated()
                && !UpdateState.isChatShownForCurrentJoin()
                && DorlaLixClientConfig.isNotifyOnJoin()) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                class_2561 msg = UpdateUiCompat.buildUpdateChatMessage(
                        UpdateState.getLatestVersion(), UpdateState.getReleaseUrl());
                mc.field_1724.method_7353(msg, false);
            }
            UpdateState.markChatShown();
        }

        DorlaLixClient.LOGGER.info(
                "[Handshake] State updated — handshake: RECEIVED, license: {}, latest: {}",
                payload.licenseValid(), payload.latestVersion());

        // With a valid license, connect the voice client.
        if (payload.licenseValid()) {
            // Voice connects only when the license is valid; an invalid license leaves voice
            // untouched here.
            VoiceClientManager.requestConnect();
        }

        // Send the player's consent choice to the server.
        ConsentGate.sendAcceptanceToServer();
    }

    /** Stores the LiveKit token, connects the media session and publishes
     *  any pending camera / screen tracks. */
    public static void handleTokenResponse(TokenResponseS2C payload) {
        class_310 mc = class_310.method_1551();

        // On error nothing is cached and no connect is tried; both pending flags are cleared so a
        // later token does not start a stream the player already saw fail.
        if (payload.error() != null) {
            DorlaLixClient.LOGGER.error("Token request failed: {}", payload.error());
            // If a stream was pending, tell the player it couldn't start.
            boolean wasCameraPending = DorlaLixClientState.isPendingCameraStart();
            boolean wasScreenPending = DorlaLixClientState.isPendingScreenStart();
            DorlaLixClientState.setPendingCameraStart(false);
            DorlaLixClientState.setPendingScreenStart(false);
            // The failure line goes to chat only if a camera or screen start was pending; plain
            // view-token failures are only logged.
            if ((wasCameraPending || wasScreenPending) && mc.field_1724 != null) {
                mc.field_1724.method_7353(
                        class_2561.method_43470("§cDorlaLix: couldn't start stream — " + payload.error()),
                        false);
            }
            return;
        }

        DorlaLixClientState.setLiveKitToken(payload.token());
        DorlaLixClientState.setLiveKitServerUrl(payload.serverUrl());
        DorlaLixClientState.setLiveKitRoomName(payload.roomName());

        // Ensure the native session is open, then publish whatever is pending.
        DorlaLixMedia.ensureInitialized();
        // ensureInitialized may leave media uninitialized; in that case the token is still cached
        // and the tracks below are still marked on.
        if (DorlaLixMedia.isInitialized()) {
            DorlaLixMedia.connect(payload.serverUrl(), payload.token());
        }

        // Pending flags are read once here because the blocks below clear them.
        boolean pendingCamera = DorlaLixClientState.isPendingCameraStart();
        boolean pendingScreen = DorlaLixClientState.isPendingScreenStart();

        // Mark the pending tracks active and set placeholder track IDs.
        if (pendingCamera) {
            DorlaLixClientState.setCameraOn(true);
            // Track IDs are player-UUID based, e.g. "camera-<uuid>"; with no player the track is
            // on but has no ID.
            if (mc.field_1724 != null) {
                DorlaLixClientState.setLocalCameraTrackId(
                        "camera-" + mc.field_1724.method_5667());
            }
            DorlaLixClientState.setPendingCameraStart(false);
        }
        if (pendingScreen) {
            DorlaLixClientState.setScreenSharing(true);
            if (mc.field_1724 != null) {
                DorlaLixClientState.setLocalScreenTrackId(
                        "screen-" + mc.field_1724.method_5667());
            }
            DorlaLixClientState.setPendingScreenStart(false);
        }

        // Publishing needs a live connection; if not connected the track stays flagged on without
        // being published.
        if (pendingCamera && DorlaLixMedia.isConnected()) {
            DorlaLixMedia.publishCamera();
        }
        if (pendingScreen && DorlaLixMedia.isConnected()) {
            DorlaLixMedia.publishScreen();
        }

        // The server is told only when this token started a track, so view-only token replies send
        // no stream update.
        if (pendingCamera || pendingScreen) {
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
                    DorlaLixClientState.isStreaming(),
                    DorlaLixClientState.getActiveTrackTypes(),
                    PlatformUtil.getOsFamily(),
                    PlatformUtil.getOsVersion(),
                    PlatformUtil.getOsArch()
            ));
        }
        DorlaLixClient.LOGGER.info("LiveKit token received — room: {}, expires in {}s",
                payload.roomName(), payload.expiresIn());
    }

    /** Replaces the current viewer-names snapshot. */
    public static void handleViewers(ViewersS2C payload) {
        DorlaLixClientState.setViewerNames(payload.viewerNames());
    }

    /** Tracks streamers entering and leaving visibility. A visible streamer
     *  initializes media and either requests a token (none cached yet) or
     *  reconnects with the cached one; the session stays up when a streamer
     *  leaves. */
    public static void handleVisibility(VisibilityS2C payload) {
        // On entering view, a streamer is recorded and media is prepared; leaving only removes the
        // record and keeps the session.
        if (payload.visible()) {
            DorlaLixClientState.addVisibleStreamer(
                    payload.streamerUuid(),
                    payload.streamerName(),
                    payload.trackTypes());
            DorlaLixClient.LOGGER.info("Streamer visible: {} ({})",
                    payload.streamerName(), payload.trackTypes());

            DorlaLixMedia.ensureInitialized();
            // Without a cached token one is requested with "view"; the connect then happens in
            // handleTokenResponse. With no player the request is skipped.
            if (DorlaLixClientState.getLiveKitToken() == null) {
                // No token yet — request one for viewing.
                class_310 client = class_310.method_1551();
                if (client.field_1724 != null) {
                    DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RequestTokenC2S(
                            client.field_1724.method_5667(),
                            "view"));
                }
            } else if (DorlaLixMedia.isInitialized() && !DorlaLixMedia.isConnected()) {
                // Reconnect using the cached token fields.
                DorlaLixMedia.connect(
                        DorlaLixClientState.getLiveKitServerUrl(),
                        DorlaLixClientState.getLiveKitToken());
            }
        } else {
            DorlaLixClientState.removeVisibleStreamer(payload.streamerUuid());
            DorlaLixClient.LOGGER.debug("Streamer left range: {}",
                    payload.streamerName());
        }
    }

    /** Stores the minted share, copies its viewer URL to the clipboard and
     *  prints it to chat. */
    public static void handleShareResponse(ShareResponseS2C payload) {
        class_310 mc = class_310.method_1551();
        // A rejected share clears any previous active share, so an old URL is not left cached.
        if (payload.error() != null) {
            DorlaLixClient.LOGGER.warn("Share request rejected: {}", payload.error());
            DorlaLixClientState.clearActiveShare();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(
                        class_2561.method_43470("§cShare to web: " + payload.error()),
                        false);
            }
            return;
        }

        // Cache share details in the client state.
        DorlaLixClientState.setActiveShareCode(payload.code());
        DorlaLixClientState.setActiveShareUrl(payload.viewerUrl());
        DorlaLixClientState.setActiveShareExpiresAt(payload.expiresAtEpochMillis());
        DorlaLixClientState.setWebSharingActive(true);

        DorlaLixClient.LOGGER.info("Share minted: code={} url={}",
                payload.code(), payload.viewerUrl());

        // Copy to clipboard and surface in chat.
        mc.field_1774.method_1455(payload.viewerUrl());
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(
                    class_2561.method_43470("§aShare URL copied to clipboard: §f"
                            + payload.viewerUrl()),
                    false);
        }
    }

    /** Applies a server-driven license status change. */
    public static void handleLicenseStatus(LicenseStatusS2C payload) {
        DorlaLixClient.LOGGER.info("[License] Server license status update: valid={}",
                payload.licenseValid());

        // A valid status only sets the flag; it does not reconnect voice or media the way the
        // handshake path does.
        if (payload.licenseValid()) {
            DorlaLixClientState.setLicenseValid(true);
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(
                        class_2561.method_43470(
                                "§aDorlaLix license activated! Press ' to open the menu."),
                        false);
            }
            DorlaLixClient.LOGGER.info("[License] License activated — features enabled");
        } else {
            // Tear down LiveKit before revoking the streaming state.
            if (DorlaLixMedia.isInitialized()) {
                DorlaLixMedia.unpublishCamera();
                DorlaLixMedia.unpublishScreen();
                DorlaLixMedia.disconnect();
            }
            // isStreaming is read before revokeStreaming, so the server gets the stopped update
            // with an empty track list only if a stream was active.
            if (DorlaLixClientState.isStreaming()) {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
                        false,
                        List.of(),
                        PlatformUtil.getOsFamily(),
                        PlatformUtil.getOsVersion(),
                        PlatformUtil.getOsArch()));
            }
            DorlaLixClientState.revokeStreaming();

            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43471("dorlalix.license.revoked"), false);
            }
            DorlaLixClient.LOGGER.warn("[License] Streaming revoked — license expired");
        }
    }
}
