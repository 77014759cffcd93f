package com.dorlalix.client;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.client.update.UpdateToastNotifier;
import com.dorlalix.client.voice.VoiceClientManager;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.license.LicenseValidator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-specific initialization for DorlaLix.
 *
 * This class contains client-only logic that must not be loaded on a dedicated server.
 */
public class DorlaLixClient {

    public static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix Client");

    /**
     * Called during client initialization.
     * Registers all client-only hooks and systems.
     */
    public static void clientInit() {
        LOGGER.info("DorlaLix Client initializing...");

        // Runs before the config loads; it only reads the bundled marker and records a mismatch in
        // client state.
        checkPlatformMismatch();

        // Load client config
        DorlaLixClientConfig.load();

        // Bootstrap check: fire an async probe so UpdateState is populated from
        // minute one. Does not block the client thread; silent on failure.
        triggerUpdateCheck();

        // Register display block renderer
        DisplayBlockSetup.registerRenderers();

        LOGGER.info("DorlaLix Client initialized.");
    }

    /**
     * Called each client tick.
     * Processes keybindings, media tick, streaming sync, and handshake timeout detection.
     */
    public static void onClientTick(class_310 client) {
        DorlaLixKeyBindings.handleTick(client);
        DorlaLixMedia.tick();

        // Client-side housekeeping for display block streaming
        DisplayBlockStreamingSync.tick(client);

        // Handshake timeout detection: if the client has been waiting for the
        // server's handshake response for too long, something is wrong
        // (server not running DorlaLix, or packet routing failure).
        if (client.field_1687 != null) {
            // World game time is used as the clock for the handshake timeout, so it only advances
            // while a world is loaded.
            long currentTick = client.field_1687.method_8510();
            if (DorlaLixClientState.checkHandshakeTimeout(currentTick)) {
                // The 5 is a fixed log value and does not read the timeout actually used.
                LOGGER.warn("[Handshake] Timed out waiting for server response ({}s)", 5);
                LOGGER.warn("[Handshake] Server may not have DorlaLix mod installed");
            }
        }
    }

    /**
     * Called when the client disconnects from a server.
     * Cleans up all client state.
     */
    public static void onClientDisconnect() {
        LOGGER.info("Disconnected from server — cleaning up DorlaLix");
        // Media disconnect runs before state resets so teardown can still see the current session
        // state.
        DorlaLixMedia.disconnect();
        VoiceClientManager.reset();
        DorlaLixClientState.reset();
        DisplayBlockStreamingSync.reset();
        // Texture cleanup is queued on the client thread, where the texture manager's GL work must
        // run.
        class_310.method_1551().execute(StreamTextureManager::cleanup);
    }

    /**
     * Asynchronously ask the backend for the latest version so UpdateState
     * is populated during mod init, not lazily during first login.
     *
     * TTL cache: {@link DorlaLixClientConfig#getLastUpdateCheckAt} gates
     * the network call to at most once per 24h. Re-opening the game inside
     * the TTL window repopulates the update state from the persisted
     * config values without a fresh network round-trip.
     *
     * Uses a throwaway LicenseValidator just for this call, since the
     * update check doesn't need the user's stored license key.
     */
    private static void triggerUpdateCheck() {
        // TTL cache: check if we've already talked to the server recently.
        Long lastCheck = DorlaLixClientConfig.getLastUpdateCheckAt();
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours. A stored time in the future also counts as fresh because the
        // difference is negative.
        if (lastCheck != null && (now - lastCheck) < 86400000L) {
            // Fresh enough — populate from persisted config values only.
            String cachedLatest = DorlaLixClientConfig.getCachedLatestVersion();
            String cachedUrl = DorlaLixClientConfig.getCachedReleaseUrl();
            // With no cached version nothing is populated, and the network check is still skipped
            // until the TTL expires.
            if (cachedLatest != null) {
                // The server-computed "update required" flag is not cached, so
                // pass false rather than reuse a stale result.
                UpdateState.populate(cachedLatest, cachedUrl, false);
                LOGGER.info("[update] Using cached latest={} (TTL not expired)", cachedLatest);
                // Fire toast on the client thread
                class_310 mc = class_310.method_1551();
                if (mc != null) {
                    mc.execute(UpdateToastNotifier::fireIfOutdated);
                }
            }
            return;
        }

        try {
            String apiUrl = DorlaLixConfig.resolveApiUrlForClient();
            LicenseValidator probe = new LicenseValidator(apiUrl);
            // This version string is what the backend compares against latest; it must match the
            // released mod version.
            probe.checkForUpdates(DorlaLixConstants.MOD_VERSION, DorlaLixConstants.MINECRAFT_VERSION)
                .thenAccept(response -> {
                    UpdateState.populate(
                        response.latestVersion(),
                        response.releaseUrl(),
                        response.updateRequired()
                    );
                    // Persisting here is what makes the TTL branch above work on the next start.
                    DorlaLixClientConfig.recordUpdateCheck(
                        response.latestVersion(),
                        response.releaseUrl()
                    );
                    LOGGER.info(
                        "[update] Bootstrap check OK — latest={}, releaseUrl={}",
                        response.latestVersion(),
                        response.releaseUrl()
                    );
                    // Fire toast on the client thread (the callback may run
                    // on a background thread)
                    class_310 client = class_310.method_1551();
                    if (client != null) {
                        client.execute(UpdateToastNotifier::fireIfOutdated);
                    }
                })
                .exceptionally(e -> {
                    // Failures log only at debug level and leave UpdateState unpopulated; no check
                    // time is recorded, so the next start retries.
                    LOGGER.debug("[update] Bootstrap check failed (silent): {}", e.getMessage());
                    return null;
                });
        } catch (Exception e) {
            LOGGER.debug("[update] Bootstrap check setup failed: {}", e.getMessage());
        }
    }

    /**
     * Platform mismatch detection.
     *
     * Compares the platform identifier baked into the JAR with the
     * runtime-detected platform from {@link NativeDownloader#currentPlatform()}.
     * A mismatch means the user installed the wrong variant of DorlaLix.
     *
     * On mismatch: logs a clear error and records the mismatch in
     * {@link DorlaLixClientState}.
     */
    private static void checkPlatformMismatch() {
        String runtimePlatform = NativeDownloader.currentPlatform();
        String jarPlatform = readJarPlatform();

        if (jarPlatform == null) {
            // Marker file missing — skip the check
            return;
        }

        // runtimePlatform may be null; equals then returns false and a mismatch is recorded.
        if (!jarPlatform.equals(runtimePlatform)) {
            LOGGER.error(
                "DorlaLix platform mismatch: JAR is built for {} but runtime is {}. " +
                "Capture features disabled. Install the {} variant instead.",
                jarPlatform, runtimePlatform, runtimePlatform
            );
            DorlaLixClientState.markPlatformMismatch(jarPlatform, runtimePlatform);
        } else {
            LOGGER.info("DorlaLix platform check: OK ({})", runtimePlatform);
        }
    }

    /** Read the platform identifier from the JAR's embedded marker file. */
    private static String readJarPlatform() {
        try (InputStream in = DorlaLixClient.class.getResourceAsStream(
            "/META-INF/dorlalix-platform.txt"
        )) {
            if (in == null) return null;
            // Trimmed so a trailing newline in the marker file does not cause a false mismatch.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            LOGGER.warn("Could not read dorlalix-platform marker: {}", e.getMessage());
            // An unreadable marker is treated like a missing one, which skips the platform check.
            return null;
        }
    }
}
