/*
 * Builds a server-side mod's subsystems once and forwards loader lifecycle events to them. init
 * creates every subsystem and publishes the instance through a static field. onServerStarted then
 * validates the license and installs a callback for license invalidation. It also starts an async
 * update check and launches the session reporter and voice relay. onServerTick runs proximity and
 * timeout sweeps every TICK_INTERVAL ticks and license revalidation every 6000 ticks, and
 * onPlayerDisconnect removes the player from each subsystem. init must run first, because the
 * start, tick and disconnect handlers use fields only it assigns.
 */
package com.dorlalix;

import com.mojang.brigadier.CommandDispatcher;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.command.DorlaLixCommand;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseValidator;
import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.proximity.ProximityTracker;
import com.dorlalix.proximity.StreamerRegistry;
import com.dorlalix.session.SessionLog;
import com.dorlalix.session.SessionLogStore;
import com.dorlalix.session.SessionReporter;
import com.dorlalix.share.ShareBroker;
import com.dorlalix.terms.TermsBroker;
import com.dorlalix.token.TokenBroker;
import com.dorlalix.voice.server.VoiceRelay;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod class. Holds all subsystem references and wires lifecycle events.
 */
public class DorlaLix {

    public static final Logger LOGGER = LoggerFactory.getLogger("dorlalix");

    /**
     * Set by init; getInstance returns null until some instance has run init, and the last
     * instance to run it wins.
     */
    private static DorlaLix instance;

    private DorlaLixConfig config;
    private LicenseManager licenseManager;
    private TokenBroker tokenBroker;
    private ShareBroker shareBroker;
    private TermsBroker termsBroker;
    private StreamerRegistry streamerRegistry;
    private ProximityTracker proximityTracker;
    private SessionLog sessionLog;
    private SessionReporter sessionReporter;
    private VoiceRelay voiceRelay;

    /**
     * Counts calls to onServerTick; both schedules there come from its remainder, so they restart
     * from zero only with a new instance.
     */
    private int tickCounter = 0;

    /**
     * Common initialization — called from each loader's entrypoint.
     */
    public void init() {
        instance = this;
        LOGGER.info("Initializing DorlaLix...");

        // 1. Load config
        config = DorlaLixConfig.load();

        // 2. License subsystem
        LicenseStore store = new LicenseStore();
        // The same validator is passed to SessionReporter below, so license checks and session
        // reports share one API URL from config.
        LicenseValidator validator = new LicenseValidator(config.getApiUrl());
        licenseManager = new LicenseManager(store, validator);

        // 3. Token broker
        tokenBroker = new TokenBroker(config.getApiUrl());

        // 3b. Share broker
        shareBroker = new ShareBroker(config.getApiUrl());

        // 3c. Terms broker
        termsBroker = new TermsBroker(config.getApiUrl());

        // 4. Proximity subsystem
        streamerRegistry = new StreamerRegistry();
        // The registry is shared with the invalidation callback and onPlayerDisconnect, which
        // clear it or remove players from it directly, not through the tracker.
        proximityTracker = new ProximityTracker(streamerRegistry, config.getProximityRange());

        // 5. Voice relay
        voiceRelay = new VoiceRelay(config);

        // 6. Session log + reporter
        SessionLogStore sessionStore = new SessionLogStore();
        sessionLog = new SessionLog(sessionStore);
        sessionReporter = new SessionReporter(sessionStore, validator, licenseManager);

        // 7. Display block + block entity
        DisplayBlockRegistration.initialize();

        LOGGER.info("DorlaLix initialized");
    }

    /**
     * Called when the server has started. Validates license and starts background tasks.
     */
    public void onServerStarted(MinecraftServer server) {
        // Falls back to "localhost" when method_3819 returns null; the pair is what
        // LicenseManager.initialize receives.
        String ip = server.method_3819() != null ? server.method_3819() : "localhost";
        int port = server.method_3756();

        // Validate license (includes activation)
        licenseManager.initialize(ip, port);

        // Register invalidation callback
        licenseManager.setOnLicenseInvalidated(() -> server.execute(() -> {
            // Runs inside server.execute, so these registry, relay and network calls happen on the
            // server's own executor even when invalidation is detected on another thread.
            LOGGER.warn("License invalidated — broadcasting to all connected players");
            streamerRegistry.clearAll();
            if (voiceRelay != null) {
                voiceRelay.dropAllSessions();
            }
            LicenseStatusS2C payload = new LicenseStatusS2C(false,
                "DorlaLix license has expired on this server.");
            // Sends only to players whose connection reports it can receive the LicenseStatusS2C
            // type; other players get no notice.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (DorlaLixLoaderAdapter.INSTANCE.canSendToPlayer(player, LicenseStatusS2C.TYPE)) {
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, payload);
                }
            }
        }));

        // Check for updates asynchronously (non-blocking)
        licenseManager.getValidator().checkForUpdates(
                DorlaLixConstants.MOD_VERSION, DorlaLixConstants.MINECRAFT_VERSION)
                .thenAccept(response -> {
                    // Warns only when the reported version is strictly newer; a null version or a
                    // failed check (swallowed by exceptionally) logs nothing and does not delay
                    // startup.
                    if (response.latestVersion() != null &&
                            isNewerVersion(response.latestVersion(), DorlaLixConstants.MOD_VERSION)) {
                        LOGGER.warn("[DorlaLix] DorlaLix {} is outdated; {} is available.",
                                DorlaLixConstants.MOD_VERSION, response.latestVersion());
                        if (response.releaseUrl() != null) {
                            LOGGER.warn("[DorlaLix] Update via your mod store, or see {}",
                                    response.releaseUrl());
                        }
                    }
                })
                .exceptionally(e -> null);

        // Start background tasks
        sessionReporter.start();
        // Both background tasks start only after licenseManager.initialize has returned.
        voiceRelay.start();

        LOGGER.info("DorlaLix ready — license state: {}", licenseManager.getState());
    }

    /**
     * Called when the server is stopping.
     */
    public void onServerStopping(MinecraftServer server) {
        // The null checks let stopping proceed even if init never assigned these fields.
        if (sessionReporter != null) {
            sessionReporter.stop();
        }
        if (voiceRelay != null) {
            voiceRelay.stop();
        }
    }

    /**
     * Called every server tick.
     */
    public void onServerTick(MinecraftServer server) {
        tickCounter++;

        // Proximity check every 20 ticks (1 second)
        if (tickCounter % DorlaLixConstants.TICK_INTERVAL == 0) {
            proximityTracker.tick(server);
            voiceRelay.sweepTimeouts();
        }

        // Periodic license validation — every 6000 ticks (5 minutes)
        if (tickCounter % 6000 == 0) {
            int players = server.method_3760().method_14574();
            licenseManager.periodicValidation(streamerRegistry.getActiveCount(), players);
        }
    }

    /**
     * Called when a player disconnects.
     */
    public void onPlayerDisconnect(class_3222 player) {
        // Revoke share token if this player had an active share
        String code = DorlaLixNetworking.getActiveShareCode(player.method_5667());
        // The local share entry is cleared before the remote revoke, so later lookups for this
        // player find no code whatever revokeShare does.
        if (code != null) {
            DorlaLixNetworking.clearActiveShare(player.method_5667());
            shareBroker.revokeShare(licenseManager.getLicenseKey(), code);
        }
        // Record session log entry
        if (sessionLog != null) {
            sessionLog.recordDisconnect(player.method_5667(), player.method_5477().getString());
        }
        // Every per-player record keyed by method_5667 is dropped here, so a returning player
        // starts with no accepted age band, streamer entry or proximity state.
        DorlaLixNetworking.clearAcceptedAgeBand(player.method_5667());
        streamerRegistry.remove(player.method_5667());
        proximityTracker.removePlayer(player.method_5667());
        if (voiceRelay != null) {
            voiceRelay.onPlayerDisconnect(player.method_5667());
        }
    }

    /**
     * Called to register commands.
     */
    public void onRegisterCommands(CommandDispatcher<class_2168> dispatcher) {
        DorlaLixCommand.register(dispatcher);
    }

    public static DorlaLix getInstance() {
        return instance;
    }

    /** Returns {@code true} if {@code candidate} is a strictly higher version than {@code current}. */
    private static boolean isNewerVersion(String candidate, String current) {
        // Compares dot-separated numeric parts left to right, padding the shorter one with zeros:
        // "0.12.10" against "0.12.1" gives 10 > 1, so true; "1.2" against "1.2.0" is equal in
        // every part, so false.
        String[] candidateParts = candidate.split("\\.");
        String[] currentParts = current.split("\\.");
        int len = Math.max(candidateParts.length, currentParts.length);
        for (int i = 0; i < len; i++) {
            int va = i < candidateParts.length ? parseOrZero(candidateParts[i]) : 0;
            int vb = i < currentParts.length ? parseOrZero(currentParts[i]) : 0;
            if (va != vb) return va > vb;
        }
        return false;
    }

    private static int parseOrZero(String s) {
        try {
            // The regex removes everything from the first non-digit on: "3-beta" becomes "3",
            // while "rc1" becomes "", which fails to parse and yields 0.
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- Getters for subsystems ----

    public DorlaLixConfig getConfig() { return config; }
    public LicenseManager getLicenseManager() { return licenseManager; }
    public TokenBroker getTokenBroker() { return tokenBroker; }
    public ShareBroker getShareBroker() { return shareBroker; }
    public TermsBroker getTermsBroker() { return termsBroker; }
    public StreamerRegistry getStreamerRegistry() { return streamerRegistry; }
    public ProximityTracker getProximityTracker() { return proximityTracker; }
    public SessionLog getSessionLog() { return sessionLog; }
    public SessionReporter getSessionReporter() { return sessionReporter; }
    public VoiceRelay getVoiceRelay() { return voiceRelay; }
}
