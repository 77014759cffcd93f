package com.dorlalix.client.voice;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.MicDevice;
import com.dorlalix.client.capture.SpeakerDevice;
import com.dorlalix.client.capture.SpeakerDevices;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.screen.HowItWorksScreen;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.voice.common.VoiceProtocol;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;

/**
 * Static facade over the client-side voice subsystem. It owns at most one live {@link VoiceClient} at a
 * time.
 */
public final class VoiceClientManager {

    /**
     * Replaced only inside synchronized methods; volatile lets the unsynchronized readers see the
     * latest client.
     */
    private static volatile VoiceClient active;

    /**
     * The user's microphone state, independent of whether a relay session exists:
     *
     * <ul>
     *   <li>{@link #OFF} — mic not capturing. The default.
     *   <li>{@link #LIVE} — mic open and unmuted.
     *   <li>{@link #MUTED} — mic open but muted.
     * </ul>
     *
     * Reconciled to the mic device via {@link VoiceClient#setMicEnabled} on every change.
     */
    public enum MicState { OFF, LIVE, MUTED }

    /** Current mic state. */
    private static volatile MicState micState = MicState.OFF;

    /** The most recent mic-open failure, or {@code null} if none has been recorded. */
    private static volatile CaptureStartResult lastMicFailure;

    private VoiceClientManager() {}

    /** The user's current mic state (see {@link MicState}). */
    public static MicState getMicState() {
        return micState;
    }

    /**
     * Called by {@link VoiceClient} when the mic device fails to start. Reverts the mic state to
     * {@link MicState#OFF} so the user isn't left in a looping "desired ON but always fails" state, and
     * records {@code r} as the last failure so the screen can show guidance.
     */
    public static synchronized void onMicStartFailed(CaptureStartResult r) {
        lastMicFailure = r;
        // Synchronized with the state-changing methods, so the revert cannot interleave with a
        // toggle or cycle.
        micState = MicState.OFF;
        DorlaLixClient.LOGGER.warn("[Voice] Mic failed to start ({}): {} — mic set to OFF",
                r.reason(), r.details());
    }

    /** Last recorded mic-open failure, or {@code null}. */
    public static CaptureStartResult getLastMicFailure() {
        return lastMicFailure;
    }

    /** True while the mic is LIVE and the transmitter reports speech this instant. */
    public static boolean isMicSpeaking() {
        VoiceClient c = active;
        return micState == MicState.LIVE && c != null && c.isMicSpeaking();
    }

    /** Re-applies the stored {@link #micState} to the live client. Called after any mic-state change. */
    private static void applyMicState() {
        VoiceClient c = active;
        // With no session the state is only stored; onGrant applies it once a client exists.
        if (c == null) return;

        // Revocation gate, applied here so it also covers state changes from non-gated paths.
        if (micState != MicState.OFF && !ConsentGate.isTransmittingAllowed()) {
            micState = MicState.OFF;
            c.setMicEnabled(false);
            return;
        }

        switch (micState) {
            case OFF:
                c.setMicEnabled(false);
                break;
            case LIVE:
                c.setMicEnabled(true);
                c.setMuted(false);
                break;
            case MUTED:
                // Keep the mic open but muted.
                c.setMicEnabled(true);
                c.setMuted(true);
                break;
            default:
                break;
        }
    }

    /**
     * Consent gate for turning the mic on.
     *
     * <p>Allows if transmitting is permitted; otherwise blocks and either notifies the user (under 13) or
     * opens the {@link HowItWorksScreen}, whose callback re-applies {@code pendingState}. Returns
     * {@code true} only when transmission is permitted, so callers must bail out on {@code false}.
     */
    private static boolean gateMicEnable(MicState pendingState) {
        if (ConsentGate.isTransmittingAllowed()) return true;
        if (ConsentGate.isUnder13()) {
            ConsentGate.notifyBlocked();
        } else {
            class_310 mc = class_310.method_1551();
            // The screen's callback calls setMicState again, which re-runs the gate, so it only
            // takes effect if consent is then granted.
            mc.method_1507(new HowItWorksScreen(mc.field_1755, () -> setMicState(pendingState)));
        }
        return false;
    }

    /** Toggles {@link MicState#LIVE} ↔ {@link MicState#MUTED}; from OFF it goes to LIVE (consent-gated). */
    public static synchronized void toggleMute() {
        // Only leaving OFF needs consent; LIVE to MUTED and MUTED to LIVE keep an already open
        // mic.
        if (micState == MicState.OFF && !gateMicEnable(MicState.LIVE)) return;
        micState = switch (micState) {
            case LIVE -> MicState.MUTED;
            case MUTED, OFF -> MicState.LIVE;
        };
        applyMicState();
    }

    /**
     * Cycles the mic state: {@code OFF → LIVE → MUTED → OFF}.
     *
     * <p>Gated: turning the mic on (OFF→LIVE) requires transmit consent. Turning it off or muting needs
     * no consent.
     */
    public static synchronized void cycleMicState() {
        // The gate is checked only when moving from OFF; the MUTED to OFF step always goes
        // through.
        if (micState == MicState.OFF && !gateMicEnable(MicState.LIVE)) return;
        micState = switch (micState) {
            case OFF -> MicState.LIVE;
            case LIVE -> MicState.MUTED;
            case MUTED -> MicState.OFF;
        };
        applyMicState();
    }

    /** Sets the mic state. */
    public static synchronized void setMicState(MicState state) {
        // Consent gate: turning the mic on from OFF requires consent.
        if (micState == MicState.OFF && state != MicState.OFF && !gateMicEnable(state)) return;
        micState = state;
        applyMicState();
    }

    /**
     * Forwards the push-to-talk key press/release into the live client by muting/unmuting an already
     * enabled mic. Ignored when no mic is enabled.
     */
    public static synchronized void setPushToTalkActive(boolean talking) {
        // Revocation gate: refuse to start transmitting without consent.
        if (!ConsentGate.isTransmittingAllowed()) return;
        VoiceClient c = active;
        if (c != null && c.isMicEnabled()) {
            // Pressing the key unmutes and releasing it mutes, leaving the device open either way.
            c.setMuted(!talking);
        }
    }

    /** Sends a voice connect request for this player to the server. */
    public static void requestConnect() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                new VoiceConnectC2S(mc.field_1724.method_5667()));
    }

    /**
     * Starts (or replaces) the client with the server-issued grant. A non-null error field means the
     * connection was rejected server-side; we leave the client down.
     */
    public static synchronized void onGrant(VoiceConnectS2C payload) {
        if (payload.error() != null) {
            DorlaLixClient.LOGGER.warn("[Voice] Connect rejected: {}", payload.error());
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Relay host is supplied by the server in the grant. Fall back to the host of the current
        // server connection if the grant omitted it.
        String host = payload.relayHost();
        if (host == null || host.isBlank()) {
            host = deriveHostFromConnection();
        }
        if (host == null) {
            DorlaLixClient.LOGGER.warn("[Voice] Could not resolve relay host");
            return;
        }

        // stop runs before the new client starts so two sockets and device sets never run at once.
        stop(); // tear down any prior session before opening the new one
        UUID uuid = mc.field_1724.method_5667();
        VoiceClient client = new VoiceClient(uuid, payload.secret(), host, payload.relayPort(), payload.keepAliveMs(), payload.proximityRange());
        client.start();
        // active is set after start; start logs its own failures and leaves that client inert but
        // still active.
        active = client;

        // Reconcile the mic with the user's desired state (off by default).
        applyMicState();
    }

    // ---- Audio routing mode ----

    public static void setRoutingMode(byte mode) {
        VoiceClient c = active;
        if (c != null) c.setRoutingMode(mode);
        // Any mode other than 1 is saved as "PROXIMITY".
        DorlaLixClientConfig.setVoiceRoutingMode(mode == VoiceProtocol.MODE_STREAM_BOUND ? "STREAM_BOUND" : "PROXIMITY");
    }

    public static byte getRoutingMode() {
        return "STREAM_BOUND".equals(DorlaLixClientConfig.getVoiceRoutingMode())
                ? VoiceProtocol.MODE_STREAM_BOUND
                : VoiceProtocol.MODE_PROXIMITY;
    }

    // ---- Device pickers ----

    /** Available microphone inputs as a selectable list (index 0 is "Default"). */
    public static MicDevice[] enumerateMics() {
        List<MicDevice> list = new ArrayList<>();
        list.add(new MicDevice(0, "Default", ""));
        try {
            for (MicDevice d : CaptureFactory.createMicCapture().enumerateMicDevices()) {
                // Real devices are numbered from 1 after the "Default" entry, which always takes
                // index 0.
                list.add(new MicDevice(list.size(), d.name(), d.id()));
            }
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.debug("[Voice] mic enumerate failed: {}", t.toString());
        }
        return list.toArray(new MicDevice[0]);
    }

    /** Available speaker outputs as a selectable list (index 0 is "Default"). */
    public static SpeakerDevice[] enumerateSpeakers() {
        List<SpeakerDevice> list = new ArrayList<>();
        list.add(new SpeakerDevice(0, "Default", ""));
        for (SpeakerDevice d : SpeakerDevices.enumerate()) {
            list.add(new SpeakerDevice(list.size(), d.name(), d.mixerId()));
        }
        return list.toArray(new SpeakerDevice[0]);
    }

    /** Select a microphone by its device id (persisted via config) — reopens the live mic transmitter. */
    public static synchronized void setMicDevice(String id) {
        DorlaLixClientConfig.setVoiceInputDevice(id);
        VoiceClient c = active;
        if (c != null) c.restartMic();
    }

    /** Select a speaker by its device id (persisted) — reopens the live playback mixer. */
    public static synchronized void setSpeakerDevice(String id) {
        DorlaLixClientConfig.setVoiceOutputDevice(id);
        VoiceClient c = active;
        if (c != null) c.restartMixer();
    }

    /** Reapply a DSP config change live by reopening the mic pipeline. */
    public static synchronized void applyDspChange() {
        VoiceClient c = active;
        if (c != null) c.restartMic();
    }

    public static synchronized void stop() {
        VoiceClient c = active;
        if (c != null) {
            c.stop();
            active = null;
        }
    }

    /** Full reset: stop the session and set the mic state back to OFF. */
    public static synchronized void reset() {
        stop();
        // micState is reset after stop so no live client sees the OFF change, and the next session
        // starts with the mic closed.
        micState = MicState.OFF;
    }

    public static VoiceClient active() {
        return active;
    }

    /** Best-effort relay host derivation when the grant does not supply one. */
    private static String deriveHostFromConnection() {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() == null) return null;
        SocketAddress addr = mc.method_1562().method_48296().method_10755();
        if (addr instanceof InetSocketAddress isa) return isa.getHostString();
        return null;
    }
}
