package com.dorlalix.client.consent;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.screen.HowItWorksScreen;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Single gate every transmission entry point checks before doing anything.
 *
 * <p>Three states result from the on-disk consent record:
 * <ul>
 *     <li><b>No consent</b> (nothing recorded or terms version changed) →
 *         the user is routed through the How-it-works screen first.</li>
 *     <li><b>Under 13 recorded</b> → all transmission blocked,
 *         the player is shown an explanation.</li>
 *     <li><b>13+ recorded</b> → transmission allowed.</li>
 * </ul>
 */
public final class ConsentGate {
    private ConsentGate() {}

    /** Have we got a consent record matching the current Terms version? */
    public static boolean hasCurrentConsent() {
        // A record for any terms version other than "1.1", or one with an UNSET age band, counts
        // as no consent, so a terms version bump sends everyone back through the consent flow.
        return DorlaLixConstants.TERMS_VERSION.equals(DorlaLixClientConfig.getAcceptedTermsVersion())
            && DorlaLixClientConfig.getAgeBand() != DorlaLixClientConfig.AgeBand.UNSET;
    }

    /**
     * Returns true if a network publish action is allowed to begin: the player
     * has a current consent record and is not under 13.
     */
    public static boolean isTransmittingAllowed() {
        if (!hasCurrentConsent()) return false;
        // This is reached only with current consent, so UNSET is already excluded and only
        // UNDER_13 can still block here.
        return DorlaLixClientConfig.getAgeBand() != DorlaLixClientConfig.AgeBand.UNDER_13;
    }

    /** Returns true if the player has a current consent record and is under 13. */
    public static boolean isUnder13() {
        return hasCurrentConsent()
            && DorlaLixClientConfig.getAgeBand() == DorlaLixClientConfig.AgeBand.UNDER_13;
    }

    /**
     * Runs {@code onAllowed} when transmitting is allowed. Under-13 players get
     * the block message; players without consent are sent to the How-it-works
     * screen, which continues with {@code onAllowed}.
     */
    public static void requireTransmit(class_437 parent, Runnable onAllowed) {
        if (isTransmittingAllowed()) {
            onAllowed.run();
            return;
        }
        // Checked after the allowed case and before routing to the screen, so an under-13 record
        // never reopens the How-it-works screen.
        if (isUnder13()) {
            notifyBlocked();
            return;
        }
        // Reaching here means there is no current consent record. The screen gets onAllowed so the
        // original action can resume after acceptance.
        class_310.method_1551().method_1507(new HowItWorksScreen(parent, onAllowed));
    }

    /**
     * Shows the under-13 block message in the player's chat.
     */
    public static void notifyBlocked() {
        class_310 mc = class_310.method_1551();
        // With no player (for example, outside a world) the message is dropped rather than queued.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(
                class_2561.method_43471(
                    "dorlalix.consent.under13_blocked"),
                false);
        }
    }

    /**
     * Send the terms-acceptance C2S payload to the server.
     *
     * <p>No-op when:
     * <ul>
     *   <li>Consent has not yet been recorded.</li>
     *   <li>There is no player.</li>
     *   <li>Handshake state isn't {@code RECEIVED}.</li>
     *   <li>The server's mod version is older than the version that introduced
     *       this payload type.</li>
     * </ul>
     */
    public static void sendAcceptanceToServer() {
        // Checked first so no identity or age data is sent without a current consent record.
        if (!hasCurrentConsent()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (DorlaLixClientState.getHandshakeState()
            != DorlaLixClientState.HandshakeState.RECEIVED) return;
        if (!serverSupportsTermsPayload(
            DorlaLixClientState.getServerModVersion())) return;
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
            new TermsAcceptanceC2S(
                mc.field_1724.method_5667(),
                mc.field_1724.method_5477().getString(),
                DorlaLixClientConfig.getAcceptedTermsVersion(),
                DorlaLixClientConfig.getAgeBand().name(),
                DorlaLixClientConfig.getAcceptedTermsAt()));
    }

    /**
     * Returns true if the advertised server mod version is new enough to
     * accept our Terms-acceptance C2S payload.
     */
    static boolean serverSupportsTermsPayload(String serverModVersion) {
        if (serverModVersion == null) return false;
        try {
            // Drops a leading prefix such as "v", then splits on runs of non-digits. "0.12.3-beta"
            // gives major 0 and minor 12, which is supported. "0.11.9" gives minor 11, which is not
            // supported.
            String[] parts = serverModVersion.replaceFirst("^[^0-9]+", "").split("[^0-9]+");
            // The first part is empty when the string has no digits, and that counts as major 0.
            int major = parts.length > 0 && !parts[0].isEmpty() ? Integer.parseInt(parts[0]) : 0;
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            // Any major release, or 0.12 and later.
            return major > 0 || minor >= 12;
        } catch (NumberFormatException e) {
            // A numeric field too large for an int lands here and is treated as unsupported.
            return false;
        }
    }
}
