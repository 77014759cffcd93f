/*
 * Keeps the server's license state, persists it through LicenseStore and changes it based on
 * asynchronous replies from LicenseValidator. initialize has to run first: it restores saved data,
 * creates the instance UUID and the server id, and starts trial provisioning while the state is
 * still UNINITIALIZED. Trial provisioning, periodic validation, handshake validation and
 * activation each update the fields from future callbacks and call persist after changing state.
 * Every state change goes through setState, which runs the registered invalidation callback once
 * features go from enabled to disabled.
 */
package com.dorlalix.license;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.LicenseStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Server-side license state machine.
 * Manages TRIAL/ACTIVE/GRACE/EXPIRED states with periodic validation.
 */
public class LicenseManager {

    private final LicenseStore store;
    private final LicenseValidator validator;

    /**
     * Stays UNINITIALIZED until initialize restores a saved state or trial provisioning completes.
     */
    private LicenseState state = LicenseState.UNINITIALIZED;
    private Runnable onLicenseInvalidated;
    private String licenseKey;
    private String serverId;
    private String instanceUuid;
    private Instant lastValidated;
    private String expiresAt;
    private Double trialCreditRemaining;
    /**
     * Not part of the persisted data, so after a restart it is null even when the saved state is
     * GRACE.
     */
    private Instant graceStart;
    /**
     * Only validateForHandshake sets this, and nothing in the shown code resets it to false.
     */
    private boolean updateRequired = false;
    private String requiredVersion = null;
    private String latestVersion = null;
    private String releaseUrl = null;

    public LicenseManager(LicenseStore store, LicenseValidator validator) {
        this.store = store;
        this.validator = validator;
    }

    /** Loads persisted state and provisions a trial if needed. */
    public void initialize(String serverIp, int serverPort) {
        var data = store.load();
        if (data != null) {
            this.licenseKey = data.licenseKey();
            this.serverId = data.serverId();
            // A saved record without a state counts as UNINITIALIZED, which leads to trial
            // provisioning below.
            this.state = data.state() != null ? data.state() : LicenseState.UNINITIALIZED;
            // The text is expected in the ISO-8601 form that persist writes through
            // Instant.toString, and malformed text makes Instant.parse throw out of initialize.
            this.lastValidated = data.lastValidated() != null ? Instant.parse(data.lastValidated()) : null;
            this.expiresAt = data.expiresAt();
            this.trialCreditRemaining = data.trialCreditRemaining();
            this.instanceUuid = data.instanceUuid();
            // Only the first 8 characters of the key are logged, and a key of 8 characters or
            // fewer is shown as "null".
            DorlaLix.LOGGER.info("Loaded license: state={}, key={}...", state,
                    licenseKey != null && licenseKey.length() > 8 ? licenseKey.substring(0, 8) : "null");
        }

        // Generate instance UUID if first run
        if (instanceUuid == null) {
            // The new UUID is stored only when a later persist call runs.
            this.instanceUuid = UUID.randomUUID().toString();
        }

        // Compute server ID if not cached
        if (serverId == null) {
            // A cached id takes priority, so once it is persisted, later changes to the IP or port
            // do not change it.
            this.serverId = computeServerId(serverIp, serverPort, instanceUuid);
        }

        // No license? Provision a trial
        if (state == LicenseState.UNINITIALIZED) {
            // Provisioning is asynchronous, so initialize returns while the state is still
            // UNINITIALIZED.
            provisionTrial();
        }
    }

    private void provisionTrial() {
        DorlaLix.LOGGER.info("No license found, provisioning trial...");
        validator.provisionTrial(serverId, "Minecraft Server", "0.12.1")
            .thenAccept(response -> {
                this.licenseKey = response.licenseKey();
                this.trialCreditRemaining = response.credit();
                setState(LicenseState.TRIAL);
                this.lastValidated = Instant.now();
                persist();
                DorlaLix.LOGGER.info("Trial provisioned: ${} credit", response.credit());
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Failed to provision trial: {}", e.getMessage());
                // This failure state is not persisted, so with no saved record the next initialize
                // tries provisioning again.
                setState(LicenseState.EXPIRED);
                return null;
            });
    }

    /** Validates the license, at most once every 24 hours. */
    public void periodicValidation(int activeStreamers, int totalPlayers) {
        // Nothing is validated until a key exists, either from a trial, from activation or from
        // saved data.
        if (licenseKey == null || state == LicenseState.UNINITIALIZED) return;

        // Check if 24h have elapsed
        if (lastValidated != null &&
            Duration.between(lastValidated, Instant.now()).toHours() < 24) return;

        // The request runs asynchronously, and the grace-expiry check below runs right away
        // without waiting for it.
        validator.validate(licenseKey, serverId, "0.12.1", activeStreamers, totalPlayers)
            .thenAccept(response -> {
                lastValidated = Instant.now();
                latestVersion = response.latestVersion();
                releaseUrl = response.releaseUrl();
                if (response.valid()) {
                    // valueOf throws on a state name it does not know. That exception completes
                    // the chained future exceptionally and reaches the handler below, which treats
                    // it like a network failure.
                    setState(LicenseState.valueOf(response.state()));
                    this.expiresAt = response.expiresAt();
                    this.graceStart = null;
                } else {
                    LicenseState reportedState = LicenseState.valueOf(response.state());
                    setState(reportedState);
                    if (reportedState == LicenseState.EXPIRED) {
                        this.graceStart = null;
                        DorlaLix.LOGGER.warn("License expired (backend reported EXPIRED)");
                    } else {
                        DorlaLix.LOGGER.warn("License invalid, state: {}", reportedState);
                    }
                }
                persist();
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.warn("Validation failed (offline?): {}", e.getMessage());
                // Start grace period if was active
                if (state == LicenseState.ACTIVE && graceStart == null) {
                    setState(LicenseState.GRACE);
                    this.graceStart = Instant.now();
                    persist();
                }
                return null;
            });

        // Check grace period expiry
        if (state == LicenseState.GRACE && graceStart != null &&
            Duration.between(graceStart, Instant.now()).toDays() >= 7) {
            setState(LicenseState.EXPIRED);
            persist();
            DorlaLix.LOGGER.error("Grace period expired, DorlaLix features disabled");
        }
    }

    /** Activate license with an activation code. */
    public void activate(String code, String operatorUuid, String operatorName,
                         Runnable onSuccess, Consumer<String> onFailure) {
        // On success, the trial credit and grace start are cleared, because the new key replaces
        // whatever license was held before.
        validator.activate(code, serverId, operatorUuid, operatorName)
            .thenAccept(response -> {
                this.licenseKey = response.licenseKey();
                this.expiresAt = response.expiresAt();
                setState(LicenseState.ACTIVE);
                this.lastValidated = Instant.now();
                this.trialCreditRemaining = null;
                this.graceStart = null;
                persist();
                DorlaLix.LOGGER.info("License activated, expires: {}", expiresAt);
                // Both callbacks run from the future's completion rather than on the caller's
                // thread, and either may be null.
                if (onSuccess != null) onSuccess.run();
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Activation failed: {}", e.getMessage());
                if (onFailure != null) onFailure.accept(e.getMessage());
                return null;
            });
    }

    /** Force validation now. */
    public void forceRevalidation(int activeStreamers, int totalPlayers) {
        // A null lastValidated makes periodicValidation skip its 24-hour check.
        this.lastValidated = null; // Bypass the 24h cooldown
        periodicValidation(activeStreamers, totalPlayers);
    }

    /**
     * On-demand validation for handshake authorization.
     * Unlike periodicValidation, this always runs (ignoring 24h cooldown)
     * and invokes the callback when the HTTP response arrives.
     */
    public void validateForHandshake(Runnable onComplete) {
        if (licenseKey == null || state == LicenseState.UNINITIALIZED) {
            // With no key, the callback runs right away so the waiting handshake is not held up.
            onComplete.run();
            return;
        }

        // Player counts are sent as zero for this request.
        validator.validate(licenseKey, serverId, "0.12.1", 0, 0)
            .thenAccept(response -> {
                lastValidated = Instant.now();
                // The flag is only ever raised here, never lowered by a later response.
                if (response.updateRequired()) {
                    updateRequired = true;
                    requiredVersion = response.minVersion();
                }
                latestVersion = response.latestVersion();
                releaseUrl = response.releaseUrl();
                if (response.valid()) {
                    setState(LicenseState.valueOf(response.state()));
                    expiresAt = response.expiresAt();
                    graceStart = null;
                } else {
                    LicenseState reportedState = LicenseState.valueOf(response.state());
                    setState(reportedState);
                    if (reportedState == LicenseState.EXPIRED) {
                        graceStart = null;
                    }
                }
                persist();
                onComplete.run();
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.warn("Handshake validation failed: {}", e.getMessage());
                // Only start or advance grace if validated within last 7 days
                if (lastValidated != null &&
                    Duration.between(lastValidated, Instant.now()).toDays() < 7) {
                    if (state == LicenseState.ACTIVE && graceStart == null) {
                        setState(LicenseState.GRACE);
                        graceStart = Instant.now();
                        persist();
                    } else if (state == LicenseState.GRACE && graceStart != null &&
                               Duration.between(graceStart, Instant.now()).toDays() >= 7) {
                        setState(LicenseState.EXPIRED);
                        persist();
                    }
                } else {
                    setState(LicenseState.EXPIRED);
                    persist();
                }
                // Runs on both the success and failure paths, so the handshake continues either
                // way.
                onComplete.run();
                return null;
            });
    }

    /** Register a callback to fire when the license stops enabling features. */
    public void setOnLicenseInvalidated(Runnable callback) {
        this.onLicenseInvalidated = callback;
    }

    /**
     * Features are compared before and after the change. GRACE to EXPIRED runs the callback, but
     * TRIAL to ACTIVE or EXPIRED to EXPIRED does not.
     */
    private void setState(LicenseState newState) {
        boolean wasEnabled = isFeatureEnabled();
        this.state = newState;
        boolean nowEnabled = isFeatureEnabled();
        if (wasEnabled && !nowEnabled && onLicenseInvalidated != null) {
            onLicenseInvalidated.run();
        }
    }

    /**
     * TRIAL, ACTIVE and GRACE enable features, while UNINITIALIZED and EXPIRED do not.
     */
    public boolean isFeatureEnabled() {
        return state == LicenseState.TRIAL ||
               state == LicenseState.ACTIVE ||
               state == LicenseState.GRACE;
    }

    public LicenseState getState() { return state; }
    public String getLicenseKey() { return licenseKey; }
    public String getServerId() { return serverId; }
    public String getExpiresAt() { return expiresAt; }
    public boolean isUpdateRequired() { return updateRequired; }
    public String getRequiredVersion() { return requiredVersion; }
    public String getLatestVersion() { return latestVersion; }
    public String getReleaseUrl() { return releaseUrl; }
    public LicenseValidator getValidator() { return validator; }

    /**
     * Writes a snapshot of the current fields, but graceStart, the update flag and the version
     * fields are not included.
     */
    private void persist() {
        store.save(new LicenseStore.LicenseData(
            licenseKey, serverId, state,
            lastValidated != null ? lastValidated.toString() : null,
            expiresAt, trialCreditRemaining, instanceUuid
        ));
    }

    private static String computeServerId(String ip, int port, String instanceUuid) {
        try {
            String input = ip + ":" + port + ":" + instanceUuid;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // Any exception is rethrown unchecked, which aborts initialize.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
