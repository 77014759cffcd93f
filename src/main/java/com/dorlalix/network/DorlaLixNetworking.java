/*
 * Server-side handlers for the mod's client-to-server packets, each taking the decoded payload and
 * the sending player and often answering with a server-to-client packet through the loader
 * adapter. Two static maps keyed by player UUID carry state between calls: the live share code per
 * player, and the age band last reported on terms acceptance, which later gates share requests.
 * Handlers that wait on asynchronous licence, share or token broker work hop back to the server
 * thread before replying. The display handlers instead edit a display block's state and block
 * entity in the player's own world.
 */
package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.SupportClickC2S;
import com.dorlalix.network.payloads.SupportCloseC2S;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.server.VoiceRelay;
import com.dorlalix.voice.server.VoiceSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Static-only holder; the private constructor blocks instantiation, and all state lives in the two
 * concurrent maps, so handlers and broker callbacks on other threads can touch them.
 */
public final class DorlaLixNetworking {

    /**
     * At most one live share code per player UUID; filled when a mint succeeds or through
     * recordActiveShare, and emptied on revoke or clearActiveShare.
     */
    private static final Map<UUID, String> ACTIVE_SHARES = new ConcurrentHashMap<>();

    /**
     * Accepted age band per player, as reported in the TermsAcceptanceC2S
     * payload. It gates the web-share surface (see {@link #isUnder13Session}).
     */
    private static final Map<UUID, String> ACCEPTED_AGE_BANDS = new ConcurrentHashMap<>();

    private DorlaLixNetworking() {}

    /**
     * True when the player's most recent accepted age band is UNDER_13.
     * Defaults to false (i.e. allowed) when unknown.
     */
    public static boolean isUnder13Session(UUID playerUuid) {
        // Comparing from the literal side makes an unknown player (map returns null) yield false,
        // so such a player passes the under-13 share gate.
        return "UNDER_13".equals(ACCEPTED_AGE_BANDS.get(playerUuid));
    }

    /** Forgets the player's accepted age band. */
    public static void clearAcceptedAgeBand(UUID playerUuid) {
        ACCEPTED_AGE_BANDS.remove(playerUuid);
    }

    /**
     * Returns null when the player has no share code recorded.
     */
    public static String getActiveShareCode(UUID playerUuid) {
        return ACTIVE_SHARES.get(playerUuid);
    }

    public static void clearActiveShare(UUID playerUuid) {
        ACTIVE_SHARES.remove(playerUuid);
    }

    /**
     * Record a broker-minted share code for a player without triggering a
     * round trip of our own.
     */
    public static void recordActiveShare(UUID playerUuid, String code) {
        // Overwrites any code already held for the player without revoking it at the broker.
        ACTIVE_SHARES.put(playerUuid, code);
    }

    // ─── Handshake ──────────────────────────────────────────────

    public static void handleHandshake(HandshakeC2S payload, class_3222 player) {
        DorlaLix instance = DorlaLix.getInstance();

        DorlaLix.LOGGER.info("[Handshake] Received from {} (UUID: {})",
                player.method_5477().getString(), player.method_5667());
        DorlaLix.LOGGER.info("[Handshake] Client version: {}, protocol: {}",
                payload.modVersion(), payload.protocolVersion());
        DorlaLix.LOGGER.info("[Handshake] Server version: {}, protocol: {}",
                DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION);

        // The protocol numbers must match exactly; on mismatch the reply is sent at once with
        // licensed false, null latest-version and release-URL fields, web sharing false, and no
        // licence check runs.
        if (payload.protocolVersion() != DorlaLixConstants.PROTOCOL_VERSION) {
            String mismatchMsg = "Protocol version mismatch. Server: " +
                    DorlaLixConstants.PROTOCOL_VERSION + ", Client: " + payload.protocolVersion();
            DorlaLix.LOGGER.warn("[Handshake] Protocol mismatch — rejecting");
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                    new HandshakeResponseS2C(DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION,
                            false, mismatchMsg, null, null, false));
            return;
        }

        // Wait for the licence validation result, then answer on the
        // server thread.
        instance.getLicenseManager().validateForHandshake(() ->
                player.method_51469().method_8503().execute(() -> {
                    // Read only after validateForHandshake has called back, so these licence
                    // values reflect that validation.
                    boolean licensed = instance.getLicenseManager().isFeatureEnabled();
                    String message = null;
                    // The update-required message takes precedence over the unlicensed one;
                    // licensed can still be true while the update message is sent.
                    if (instance.getLicenseManager().isUpdateRequired()) {
                        message = "DorlaLix update required (v" +
                                instance.getLicenseManager().getRequiredVersion() + "+)";
                    } else if (!licensed) {
                        message = "DorlaLix is not currently licensed on this server.";
                    }

                    DorlaLix.LOGGER.info("[Handshake] Sending response to {}: licensed={}, message={}",
                            player.method_5477().getString(), licensed, message);

                    // The reply also carries the latest version, release URL and the server's
                    // web-sharing setting, so the client learns the sharing policy during the
                    // handshake.
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                            new HandshakeResponseS2C(
                                    DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION,
                                    licensed, message,
                                    instance.getLicenseManager().getLatestVersion(),
                                    instance.getLicenseManager().getReleaseUrl(),
                                    instance.getConfig().isAllowWebSharing()));
                }));
    }

    // ─── Terms acceptance ───────────────────────────────────────

    public static void handleTermsAcceptance(TermsAcceptanceC2S payload, class_3222 player) {
        // The age band is stored before any licence check, so the local share gate works even when
        // the server is unlicensed.
        UUID uuid = player.method_5667();
        String name = player.method_5477().getString();

        // Always remember the band locally so the share gate can
        // block web-share for UNDER_13 sessions without needing the
        // broker.
        ACCEPTED_AGE_BANDS.put(uuid, payload.ageBand());

        // Only forward to the broker if the server is currently licensed
        // and has a licence key to authenticate the upload.
        DorlaLix instance = DorlaLix.getInstance();
        // Forwarding needs a running instance, an enabled licence and a non-null licence key; if
        // any is missing the band stays recorded only in memory.
        if (instance == null || !instance.getLicenseManager().isFeatureEnabled()
                || instance.getLicenseManager().getLicenseKey() == null) {
            DorlaLix.LOGGER.debug("Terms acceptance from {} noted locally (server unlicensed — not forwarded)", name);
            return;
        }

        // The IP stays null unless the peer address is an InetSocketAddress with a resolved
        // InetAddress; any Throwable while reading it is swallowed so the acceptance is still
        // recorded.
        String ip = null;
        try {
            java.net.SocketAddress addr = player.field_13987.method_48107();
            if (addr instanceof java.net.InetSocketAddress inet && inet.getAddress() != null) {
                ip = inet.getAddress().getHostAddress();
            }
        } catch (Throwable ignored) {
            // No peer address available; record without it.
        }
        // Forwards the licence key, player identity, terms version, age band, client-reported
        // acceptance time and the optional IP to the terms broker.
        instance.getTermsBroker().recordAcceptance(
                instance.getLicenseManager().getLicenseKey(),
                uuid, name, payload.termsVersion(), payload.ageBand(),
                payload.acceptedAt(), ip);
    }

    // ─── Sharing ────────────────────────────────────────────────

    public static void handleRequestShare(RequestShareC2S payload, class_3222 player) {
        // Checks run in a fixed order and the first failure answers with an error-only
        // ShareResponseS2C (null code and URL, expiry 0): licence, under-13 band, server
        // web-sharing setting, then active streaming. For example, an under-13 player on a server
        // with web sharing off gets the under-13 message.
        DorlaLix instance = DorlaLix.getInstance();

        if (!instance.getLicenseManager().isFeatureEnabled()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new ShareResponseS2C(
                    null, null, 0,
                    "DorlaLix is not licensed on this server."));
            return;
        }

        // Under-13 accounts cannot create web-share links, regardless of
        // which kind the client requested.
        if (isUnder13Session(player.method_5667())) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new ShareResponseS2C(
                    null, null, 0,
                    "Share links are not available for players under 13."));
            return;
        }

        // Server-policy gate: web sharing must be allowed by the server config.
        if (!instance.getConfig().isAllowWebSharing()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new ShareResponseS2C(
                    null, null, 0,
                    "Web sharing is disabled by the server operator."));
            return;
        }

        // The streamer has to be broadcasting before a share code is
        // minted, otherwise viewers would join an empty room.
        if (!instance.getStreamerRegistry().isStreaming(player.method_5667())) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new ShareResponseS2C(
                    null, null, 0,
                    "Start broadcasting first — viewers would see an empty room."));
            return;
        }

        // If a code is already live for this player, revoke the old one
        // before minting a new one.
        String prevCode = ACTIVE_SHARES.get(player.method_5667());
        // The previous code is dropped locally and revoked at the broker before the new mint, so
        // if the mint then fails the player is left with no live share.
        if (prevCode != null) {
            ACTIVE_SHARES.remove(player.method_5667());
            instance.getShareBroker().revokeShare(
                    instance.getLicenseManager().getLicenseKey(), prevCode);
        }

        // The requested kinds are passed through to the broker unchanged, together with the server
        // id and player identity.
        instance.getShareBroker().mintShare(
                instance.getLicenseManager().getLicenseKey(),
                instance.getLicenseManager().getServerId(),
                player.method_5667(),
                player.method_5477().getString(),
                payload.kinds()
        ).thenAccept(response -> {
            // The code is stored only when the broker reports no error and returns a code; this
            // callback may run off the server thread, which the concurrent map allows.
            if (response.error() == null && response.code() != null) {
                ACTIVE_SHARES.put(player.method_5667(), response.code());
            }
            // The reply is always sent, success or failure, on the server thread, copying the
            // broker's code, viewer URL, expiry and error fields.
            player.method_51469().method_8503().execute(() ->
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new ShareResponseS2C(
                            response.code(),
                            response.viewerUrl(),
                            response.expiresAtEpochMillis(),
                            response.error()
                    ))
            );
        });
    }

    public static void handleRevokeShare(RevokeShareC2S payload, class_3222 player) {
        DorlaLix instance = DorlaLix.getInstance();
        String stored = ACTIVE_SHARES.get(player.method_5667());
        // Revocation only happens when the payload code equals the stored one; an absent or
        // different code is ignored and no reply is sent.
        if (stored == null || !stored.equals(payload.code())) return;

        // Local removal comes first, so the player has no active share recorded even before the
        // broker call returns.
        ACTIVE_SHARES.remove(player.method_5667());
        instance.getShareBroker().revokeShare(
                instance.getLicenseManager().getLicenseKey(),
                payload.code()
        );
    }

    // ─── Voice token ────────────────────────────────────────────

    public static void handleRequestToken(RequestTokenC2S payload, class_3222 player) {
        // Only the licence is checked before asking the token broker; there is no age-band or
        // streaming gate here.
        DorlaLix instance = DorlaLix.getInstance();

        if (!instance.getLicenseManager().isFeatureEnabled()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new TokenResponseS2C(
                    null, null, null, 0,
                    "DorlaLix is not licensed on this server."));
            return;
        }

        // The broker response is relayed field by field on the server thread, including any error,
        // so the client sees broker failures as-is.
        instance.getTokenBroker().requestToken(
                instance.getLicenseManager().getLicenseKey(),
                instance.getLicenseManager().getServerId(),
                player.method_5667(),
                player.method_5477().getString()
        ).thenAccept(response -> {
            player.method_51469().method_8503().execute(() ->
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new TokenResponseS2C(
                            response.token(),
                            response.serverUrl(),
                            response.roomName(),
                            response.expiresIn(),
                            response.error()
                    ))
            );
        });
    }

    /**
     * Mint a fresh voice session and send the secret to the client so it can
     * authenticate its UDP relay socket.
     */
    public static void handleVoiceConnect(VoiceConnectC2S payload, class_3222 player) {
        // The relay is fetched before the licence check but used only after it; a null relay
        // counts the same as a disabled one.
        DorlaLix instance = DorlaLix.getInstance();
        VoiceRelay relay = instance.getVoiceRelay();

        // Error replies zero every numeric field and null the secret and host, so the client can
        // tell failure by the non-null message.
        if (!instance.getLicenseManager().isFeatureEnabled()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VoiceConnectS2C(
                    null, null, 0, 0, 0, 0,
                    "DorlaLix is not licensed on this server."));
            return;
        }
        if (relay == null || !relay.isEnabled()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VoiceConnectS2C(
                    null, null, 0, 0, 0, 0,
                    "Voice is disabled on this server."));
            return;
        }

        // A new session is created on each connect request, and its secret goes to the client in
        // the reply.
        VoiceSession session =
                relay.createSession(player.method_5667());

        // Besides the secret, the client receives the advertised host and port, the protocol's
        // maximum packet size, keep-alive interval and proximity range, with a null error marking
        // success.
        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VoiceConnectS2C(
                session.secret(),
                relay.getAdvertisedHost(),
                relay.getPort(),
                VoiceProtocol.MAX_PACKET_BYTES,
                relay.getKeepAliveMs(),
                relay.getProximityRange(),
                null
        ));
    }

    // ─── Stream updates ─────────────────────────────────────────

    public static void handleStreamUpdate(StreamUpdateC2S payload, class_3222 player) {
        // Only starts are blocked when unlicensed; a stop message with streaming false still
        // reaches the registry and session log.
        DorlaLix instance = DorlaLix.getInstance();

        // Without a valid licence, new stream starts are rejected.
        // Stops are always allowed so clients can tear down streams
        // cleanly after an expiry transition.
        if (!instance.getLicenseManager().isFeatureEnabled() && payload.streaming()) {
            DorlaLix.LOGGER.debug(
                    "Rejected stream update from {} — license expired",
                    player.method_5477().getString());
            return;
        }

        // The registry is updated before logging, and regardless of whether a session log exists.
        instance.getStreamerRegistry().update(player, payload.streaming(), payload.trackTypes());

        if (instance.getSessionLog() != null) {
            // Starts log track types and the client's OS name, version and architecture; ends log
            // only the player identity.
            if (payload.streaming()) {
                instance.getSessionLog().recordStart(
                        player.method_5667(), player.method_5477().getString(),
                        payload.trackTypes(),
                        payload.os(), payload.osVersion(), payload.osArch());
            } else {
                instance.getSessionLog().recordEnd(
                        player.method_5667(), player.method_5477().getString());
            }
        }
    }

    /** Records a support click in the session log. */
    public static void handleSupportClick(SupportClickC2S payload, class_3222 player) {
        DorlaLix instance = DorlaLix.getInstance();
        // Without a session log nothing is recorded and the reporter is not nudged either.
        if (instance.getSessionLog() == null) return;
        instance.getSessionLog().recordSupportClick(
                player.method_5667(),
                player.method_5477().getString(),
                payload.kinds(),
                payload.viewing());

        // Nudging the reporter after the record is optional and skipped when no reporter is
        // configured.
        if (instance.getSessionReporter() != null) {
            instance.getSessionReporter().nudge();
        }
    }

    /** Records a support close in the session log. */
    public static void handleSupportClose(SupportCloseC2S payload, class_3222 player) {
        DorlaLix instance = DorlaLix.getInstance();
        if (instance.getSessionLog() == null) return;
        // Negative view times are clamped to zero before logging, e.g. a reported -5 is stored as
        // 0 while 12 is stored unchanged.
        instance.getSessionLog().recordSupportClose(
                player.method_5667(),
                player.method_5477().getString(),
                Math.max(0, payload.viewSeconds()));

        if (instance.getSessionReporter() != null) {
            instance.getSessionReporter().nudge();
        }
    }

    // ─── Display Block payloads ────────────────────────────

    public static void handleDisplayAppearance(DisplayAppearanceC2S payload, class_3222 player) {
        // The block is looked up in the sending player's own world, not one named by the payload.
        class_3218 world = player.method_51469();
        class_2338 pos = payload.pos();
        int ordinal = payload.appearanceOrdinal();

        // The call's result for the block's centre (each coordinate plus 0.5) is compared with
        // 64.0 * 64.0 = 4096; above that the request is silently dropped.
        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0 * 64.0) return;
        DisplayAppearance[] values = DisplayAppearance.values();
        // The ordinal indexes DisplayAppearance.values(), so only 0 through values.length - 1 are
        // accepted; anything else is ignored.
        if (ordinal < 0 || ordinal >= values.length) return;

        class_2680 state = world.method_8320(pos);
        // Requests aimed at a position that does not currently hold a DisplayBlock are ignored.
        if (!(state.method_26204() instanceof DisplayBlock)) return;

        // Only the APPEARANCE property changes; the state's other properties are carried over from
        // the current state.
        world.method_8501(pos, state.method_11657(DisplayBlock.APPEARANCE, values[ordinal]));
    }

    /**
     * Uses the same distance and block-type checks as the appearance handler before touching the
     * block.
     */
    public static void handleDisplayStreaming(DisplayStreamingC2S payload, class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338 pos = payload.pos();
        boolean streaming = payload.streaming();

        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0 * 64.0) return;

        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof DisplayBlock)) return;

        // Update track binding on the block entity
        if (world.method_8321(pos) instanceof DisplayBlockEntity be) {
            // A start with a null track id leaves the existing binding untouched, while any stop
            // clears it; listeners are notified in both cases.
            if (streaming && payload.trackId() != null) {
                be.bindStream(payload.trackId());
            } else if (!streaming) {
                be.bindStream(null);
            }
            // Notify listeners after the binding changed
            world.method_8413(pos, state, state, 2);
        }

        // Only write the block state when the STREAMING bit actually
        // needs to flip.
        if (state.method_11654(DisplayBlock.STREAMING) != streaming) {
            world.method_8501(pos, state.method_11657(DisplayBlock.STREAMING, streaming));
        }
    }

    /**
     * Applies a full settings snapshot from the payload, after the same distance and block-type
     * checks as the other display handlers.
     */
    public static void handleDisplaySettings(DisplaySettingsC2S payload, class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338 pos = payload.pos();

        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0 * 64.0) return;

        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof DisplayBlock)) return;

        // Only when a DisplayBlockEntity sits at the position are settings applied; each value
        // from the payload goes straight to its setter.
        if (world.method_8321(pos) instanceof DisplayBlockEntity be) {
            be.setDisplaySize(payload.displayWidth(), payload.displayHeight());
            be.setBrightness(payload.brightness());
            be.setOpacity(payload.opacity());
            be.setRotation(payload.rotation());
            be.setPitch(payload.pitch());
            be.setProjectionDistance(payload.projectionDistance());
            be.setHorizontalOffset(payload.horizontalOffset());
            be.setVerticalOffset(payload.verticalOffset());
            be.setProjectionFine(payload.projectionFine());
            be.setHorizontalFine(payload.horizontalFine());
            be.setVerticalFine(payload.verticalFine());
            try {
                // The audio mode string must match an AudioMode constant name exactly; an
                // unmatched name is caught here, so the settings after it are still applied.
                be.setAudioMode(DisplayBlockEntity.AudioMode.valueOf(payload.audioMode()));
            } catch (IllegalArgumentException ignored) {
                // Unknown audio mode: leave the existing mode untouched.
            }
            // Auto-connect and auto-crop are set after the audio mode, so they apply even when the
            // mode name was rejected.
            be.setAutoConnect(payload.autoConnect());
            be.setAutoCrop(payload.autoCrop());

            // Notify listeners so the new settings reach clients.
            world.method_8413(pos, state, state, 2);
        }
    }
}
