package com.dorlalix.voice.server;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.proximity.ProximityTracker;
import com.dorlalix.voice.common.VoiceCrypto;
import com.dorlalix.voice.common.VoicePackets;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The UDP voice relay.
 *
 * <p>This class owns the {@link DatagramSocket}, the per-player
 * {@link VoiceSession} table, and the encrypted packet loop.
 */
public final class VoiceRelay {

    private final boolean enabled;
    private final int port;
    private final String bindAddress;
    private final String advertisedHost;
    private final int keepAliveMs;
    private final int timeoutMs;
    private final int proximityRange;

    /**
     * The map is concurrent because it is touched by the receive thread and by server-side callers
     * (join, disconnect, sweeps, stop).
     */
    private final Map<UUID, VoiceSession> sessions = new ConcurrentHashMap<>();

    // Relay throughput counters (drained to the log periodically) so an
    // operator can confirm the pipe is live: mic in = decrypted packets from
    // all players, voice out = packets forwarded to recipients.
    private final AtomicLong micPacketsIn = new AtomicLong();
    private final AtomicLong voicePacketsOut = new AtomicLong();
    /**
     * These fields are touched only inside sweepTimeouts, which is expected to run from one
     * thread.
     */
    private long lastStatMic;
    private long lastStatVoice;
    private int sweepCounter;

    private volatile DatagramSocket socket;
    private volatile Thread receiveThread;
    private volatile boolean running;

    public VoiceRelay(DorlaLixConfig config) {
        this.enabled = config.isVoiceEnabled();
        this.port = config.getVoiceRelayPort();
        this.bindAddress = config.getVoiceBindAddress();
        this.advertisedHost = config.getVoiceHost();
        this.proximityRange = config.getProximityRange();
        // Cadence is fixed by the protocol defaults.
        this.keepAliveMs = VoiceProtocol.DEFAULT_KEEPALIVE_MS;
        this.timeoutMs = VoiceProtocol.DEFAULT_TIMEOUT_MS;
    }

    /** {@code true} while the receive loop is bound and accepting datagrams. */
    public boolean isEnabled() {
        return enabled && running;
    }

    /** Register a fresh session for a player and return it. */
    public VoiceSession createSession(UUID playerUuid) {
        // Calling this again for the same player replaces the old session and secret. Datagrams
        // under the old key then fail to decrypt.
        VoiceSession session = new VoiceSession(playerUuid, VoiceCrypto.newSecret(), System.nanoTime());
        sessions.put(playerUuid, session);
        return session;
    }

    // --- Relay settings accessors ---
    public int getPort() { return port; }
    /**
     * Returns "" rather than null when no host is configured.
     */
    public String getAdvertisedHost() { return advertisedHost == null ? "" : advertisedHost; }
    public int getKeepAliveMs() { return keepAliveMs; }
    public int getProximityRange() { return proximityRange; }

    /** Bind the socket and start the receive thread. No-op when disabled. */
    public void start() {
        if (!enabled) {
            DorlaLix.LOGGER.info("[Voice] Relay disabled (voiceEnabled=false)");
            return;
        }
        try {
            // A null or blank bind address binds on all interfaces.
            InetAddress bind = (bindAddress == null || bindAddress.isBlank())
                ? null : InetAddress.getByName(bindAddress);
            this.socket = bind == null ? new DatagramSocket(port) : new DatagramSocket(port, bind);
            // running is set before the thread starts so the loop does not exit immediately.
            this.running = true;
            this.receiveThread = new Thread(this::receiveLoop, "dorlalix-voice-relay");
            this.receiveThread.setDaemon(true);
            this.receiveThread.start();
            DorlaLix.LOGGER.info("[Voice] Relay listening on UDP {}:{}",
                bindAddress == null || bindAddress.isBlank() ? "*" : bindAddress, port);
        } catch (Exception e) {
            this.running = false;
            DorlaLix.LOGGER.error("[Voice] Failed to bind relay socket on port {}: {}",
                port, e.getMessage());
        }
    }

    public void stop() {
        // running is cleared before closing the socket so the loop treats the resulting exception
        // as shutdown, not an error.
        running = false;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        Thread t = receiveThread;
        if (t != null) {
            t.interrupt();
        }
        // Sessions are discarded, so clients must get new sessions after a restart.
        sessions.clear();
        DorlaLix.LOGGER.info("[Voice] Relay stopped");
    }

    /** Drop a player's session when they disconnect from Minecraft. */
    public void onPlayerDisconnect(UUID playerUuid) {
        sessions.remove(playerUuid);
    }

    /** Revoke every relay session at once, e.g. on license invalidation. */
    public void dropAllSessions() {
        int n = sessions.size();
        sessions.clear();
        if (n > 0) {
            DorlaLix.LOGGER.info("[Voice] Dropped {} session(s) on license invalidation", n);
        }
    }

    /** Drop sessions that have not sent anything within the timeout window. */
    public void sweepTimeouts() {
        if (!running) {
            return;
        }
        // Periodic health/throughput line every fifth sweep, so a quiet log
        // still shows whether audio flows.
        if (++sweepCounter % 5 == 0) {
            long mic = micPacketsIn.get();
            long voice = voicePacketsOut.get();
            long dMic = mic - lastStatMic;
            long dVoice = voice - lastStatVoice;
            if (dMic > 0 || dVoice > 0) {
                DorlaLix.LOGGER.info("[Voice] relay: {} session(s), mic in +{} (={}), voice routed +{} (={}) over ~5s",
                    sessions.size(), dMic, mic, dVoice, voice);
            }
            lastStatMic = mic;
            lastStatVoice = voice;
        }

        long now = System.nanoTime();
        // The timeout in milliseconds is widened to long nanoseconds: 10,000 ms becomes
        // 10,000,000,000 ns.
        long timeoutNanos = timeoutMs * 1_000_000L;
        Iterator<Map.Entry<UUID, VoiceSession>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            VoiceSession session = it.next().getValue();
            // Unbound sessions never time out here. They stay until they are replaced, the player
            // disconnects, or all sessions are dropped.
            if (session.isBound() && now - session.lastSeenNanos() > timeoutNanos) {
                DorlaLix.LOGGER.debug("[Voice] Session {} timed out", session.playerUuid());
                it.remove();
            }
        }
    }

    // --- Receive loop (background daemon thread) ---

    private void receiveLoop() {
        // The 2048-byte buffer exceeds MAX_PACKET_BYTES. The packet object is reused, and
        // getLength bounds each read.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                socket.receive(packet);
                handlePacket(packet);
            } catch (Exception e) {
                if (!running) {
                    // Expected when stop() closes the socket.
                    return;
                }
                // Per-datagram errors are logged at debug level and the loop keeps going, so one
                // bad packet cannot stop the relay.
                DorlaLix.LOGGER.debug("[Voice] receive error: {}", e.getMessage());
            }
        }
    }

    private void handlePacket(DatagramPacket packet) {
        byte[] data = packet.getData();
        int len = packet.getLength();

        VoiceWire.Header header = VoiceWire.parseHeader(data, len);
        if (header == null) {
            return; // malformed / not DorlaLix
        }
        // The sender is identified by the clear UUID. Only a successful decrypt with that
        // session's secret proves it.
        VoiceSession session = sessions.get(header.senderUuid());
        if (session == null) {
            return; // unknown sender
        }

        byte[] body;
        try {
            body = VoiceWire.decryptBody(session.secret(), header, data);
        } catch (Exception e) {
            return; // tampered or wrong key
        }

        // Learn the live address on first contact; every successfully-decrypted datagram from it
        // counts as liveness.
        InetSocketAddress from = new InetSocketAddress(packet.getAddress(), packet.getPort());
        // The address is learned only after a successful decrypt, and only once: a valid datagram
        // resent from another address is dropped, so a replay cannot redirect a session's traffic.
        // A client that moved stops hearing the relay and asks for a new session.
        if (!session.isBound()) {
            session.bind(from);
        } else if (!from.equals(session.remoteAddress())) {
            return;
        }
        session.touch(System.nanoTime());

        switch (VoiceWire.bodyType(body)) {
            case VoiceProtocol.TYPE_AUTH -> send(session, VoiceProtocol.TYPE_AUTH_ACK, null);
            case VoiceProtocol.TYPE_KEEPALIVE -> send(session, VoiceProtocol.TYPE_KEEPALIVE, null);
            case VoiceProtocol.TYPE_PING -> {
                // Echo the timestamp payload back as a pong for RTT.
                byte[] ts = new byte[body.length - 1];
                System.arraycopy(body, 1, ts, 0, ts.length);
                send(session, VoiceProtocol.TYPE_PONG, ts);
            }
            case VoiceProtocol.TYPE_MIC -> routeMic(session, body);
            default -> {
                // Unknown type — ignore.
            }
        }
    }

    /** Forward a mic packet to the sender's recipients. */
    private void routeMic(VoiceSession sender, byte[] body) {
        ProximityTracker proximity = DorlaLix.getInstance().getProximityTracker();
        if (proximity == null) {
            return;
        }

        byte mode = VoicePackets.micMode(body);
        long seq = VoicePackets.micSeq(body);
        int opusOff = VoicePackets.micOpusOffset();
        // Opus length is whatever follows byte 10 of the body. A body shorter than 10 bytes throws
        // here and is swallowed by receiveLoop.
        int opusLen = body.length - opusOff;
        micPacketsIn.incrementAndGet();

        Set<UUID> recipients = mode == VoiceProtocol.MODE_STREAM_BOUND
            ? proximity.voiceStreamBoundRecipients(sender.playerUuid())
            : proximity.voiceProximityRecipients(sender.playerUuid());
        if (recipients.isEmpty()) {
            return;
        }

        // An unknown position is sent as (0,0,0) rather than dropping the packet.
        float[] pos = proximity.voicePosition(sender.playerUuid());
        float x = pos != null ? pos[0] : 0f;
        float y = pos != null ? pos[1] : 0f;
        float z = pos != null ? pos[2] : 0f;

        for (UUID recipientUuid : recipients) {
            VoiceSession recipient = sessions.get(recipientUuid);
            // Recipients with no session, or with no learned address, are skipped silently.
            if (recipient == null || !recipient.isBound()) {
                continue;
            }
            // Each recipient gets a freshly built payload, then a separate encryption under its
            // own key.
            byte[] voicePayload = VoicePackets.voicePayload(
                sender.playerUuid(), seq, mode, x, y, z, body, opusOff, opusLen);
            send(recipient, VoiceProtocol.TYPE_VOICE, voicePayload);
            // The counter increments per recipient attempt, even if the send itself failed.
            voicePacketsOut.incrementAndGet();
        }
    }

    /** Encrypt and transmit a body of the given type to a session's address. */
    private void send(VoiceSession session, byte type, byte[] payload) {
        InetSocketAddress to = session.remoteAddress();
        // Nothing is sent before the session's address has been learned from a valid datagram.
        if (to == null) {
            return;
        }
        try {
            // The header carries the recipient's UUID, so the client can pick its key the same way
            // the relay does.
            byte[] datagram = VoiceWire.encode(session.playerUuid(), session.secret(), type, payload);
            socket.send(new DatagramPacket(datagram, datagram.length, to));
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[Voice] send failed to {}: {}", session.playerUuid(), e.getMessage());
        }
    }
}
