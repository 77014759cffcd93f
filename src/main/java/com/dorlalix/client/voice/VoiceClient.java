package com.dorlalix.client.voice;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.dsp.VoiceDsp;
import com.dorlalix.client.voice.playback.VoiceMixer;
import com.dorlalix.voice.common.VoicePackets;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class VoiceClient {

    private final UUID playerUuid;
    private final byte[] secret;
    private final InetSocketAddress relayAddress;
    private final int keepAliveMs;
    private final int proximityRange;

    private volatile DatagramSocket socket;
    private volatile boolean running;
    private volatile boolean authed;

    /**
     * System.nanoTime() of the most recent authenticated-sender datagram received from the relay. Used by
     * the keep-alive loop as a watchdog: if the relay goes silent for several keep-alive intervals we
     * request a fresh connect.
     */
    private volatile long lastInboundNanos;
    /** Guards against scheduling overlapping reconnect requests while one is already in flight. */
    private volatile boolean reconnecting;

    private final AtomicLong micFramesSent = new AtomicLong();
    private final AtomicLong voiceFramesReceived = new AtomicLong();

    // Snapshots for per-interval delta logging.
    private long lastStatTx, lastStatRx, lastStatPlc, lastStatUnderruns, lastStatLate, lastStatOverflow;
    /** Latest measured relay round-trip in millis (-1 until the first pong). */
    private volatile long lastRttMs = -1;
    /** Counts keep-alive ticks so we ping and log stats every 5th tick. */
    private int kaCounter;

    private volatile MicTransmitter micTransmitter; // null when mic disabled
    private volatile VoiceMixer mixer;
    private volatile byte routingMode = 0;
    private volatile boolean micMuted;

    /**
     * Single-thread executor that owns all device lifecycle work (opening the mic, opening the playback
     * mixer, tearing both down). These calls may block on driver open/close, so they run here, never on
     * the render/client thread, and share one thread to keep open/close strictly serialized.
     */
    private final ExecutorService deviceExec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dorlalix-voice-device");
        t.setDaemon(true);
        return t;
    });
    /** Bumped on every mic/device-lifecycle call; a queued task from a stale call is discarded. */
    private final AtomicLong deviceGen = new AtomicLong();
    /** Max time to wait for the mic capture to report its start result. */
    private static final long MIC_START_TIMEOUT_MS = 2000;

    public VoiceClient(UUID playerUuid, byte[] secret, String host, int port, int keepAliveMs, int proximityRange) {
        this.playerUuid = playerUuid;
        this.secret = secret;
        this.relayAddress = new InetSocketAddress(host, port);
        // A non-positive keep-alive falls back to 1000 ms, which keeps the sleep in keepAliveLoop
        // positive and the stale threshold above zero.
        this.keepAliveMs = keepAliveMs > 0 ? keepAliveMs : VoiceProtocol.DEFAULT_KEEPALIVE_MS;
        this.proximityRange = proximityRange;
        // Any configured routing mode other than "STREAM_BOUND" maps to 0, matching getRoutingMode
        // in VoiceClientManager.
        this.routingMode =
                "STREAM_BOUND".equals(DorlaLixClientConfig.getVoiceRoutingMode())
                        ? VoiceProtocol.MODE_STREAM_BOUND
                        : VoiceProtocol.MODE_PROXIMITY;
    }

    public boolean isAuthed() {
        return authed;
    }

    public void start() {
        try {
            socket = new DatagramSocket();
            socket.connect(relayAddress);
            // running must be true before the threads start and before send, since send and both
            // loops do nothing while it is false.
            running = true;
            // Seeding the watchdog clock here stops keepAliveLoop from treating the time before
            // the first reply as silence.
            lastInboundNanos = System.nanoTime();

            Thread rx = new Thread(this::receiveLoop, "dorlalix-voice-client-rx");
            rx.setDaemon(true);
            rx.start();

            Thread ka = new Thread(this::keepAliveLoop, "dorlalix-voice-client-ka");
            ka.setDaemon(true);
            ka.start();

            // Only the handshake goes out eagerly; the mic is opened later via setMicEnabled.
            send(VoiceProtocol.TYPE_AUTH, null); // connect request
            sendPing(); // kick off RTT measurement immediately
            DorlaLixClient.LOGGER.info("[Voice] Connecting to relay {}", relayAddress);
        } catch (Exception e) {
            // On failure the loops never start and send becomes a no-op, so the client stays inert
            // rather than half-open.
            running = false;
            DorlaLixClient.LOGGER.error("[Voice] Failed to open client socket: {}", e.getMessage());
        }
    }

    public void stop() {
        running = false;
        // Abandon any queued device work (the generation bump makes a mic start in flight discard
        // its transmitter), then tear the devices down directly.
        deviceGen.incrementAndGet();
        deviceExec.shutdownNow();
        MicTransmitter mt = micTransmitter;
        if (mt != null) {
            mt.stop();
            micTransmitter = null;
        }
        VoiceMixer m = mixer;
        if (m != null) {
            m.close();
            mixer = null;
        }
        DatagramSocket s = socket;
        // Closing the socket unblocks the receive call in receiveLoop, which then sees running
        // false and exits quietly.
        if (s != null) s.close();
        authed = false;
    }

    // ---- Mic / device lifecycle (all run on deviceExec, never the render/client thread) ----

    /**
     * Requests that the mic be on or off. Asynchronous: the actual driver open/close runs on
     * {@code deviceExec}. Only the latest call's state is applied (older queued work detects the
     * generation bump and discards itself).
     */
    public void setMicEnabled(boolean on) {
        // Each call bumps the generation first, so any task queued earlier finds a mismatch and
        // returns without touching the device.
        final long gen = deviceGen.incrementAndGet();
        deviceExec.execute(() -> reconcileMic(on, gen, false));
    }

    /** True once a mic transmitter has started successfully and until it is stopped. */
    public boolean isMicEnabled() {
        return micTransmitter != null;
    }

    public void setMuted(boolean muted) {
        micMuted = muted;
        MicTransmitter mt = micTransmitter;
        // The desired mute is stored even without a transmitter so reconcileMic can apply it when
        // one is created.
        if (mt != null) mt.setMuted(muted);
    }

    public boolean isMuted() {
        return micMuted;
    }

    /**
     * Reconciles the mic device with the desired {@code enable} state, on {@code deviceExec}.
     * Supersedes any older pending call via {@code gen}; {@code forceRestart} tears down and reopens the
     * mic even if already enabled (used to switch capture devices). Never called on the render thread.
     */
    private void reconcileMic(boolean enable, long gen, boolean forceRestart) {
        // Checked before any device work so that, for example, enable then disable in quick
        // succession runs only the disable.
        if (gen != deviceGen.get()) return; // a newer request superseded this one before it ran
        if (!enable) {
            MicTransmitter mt = micTransmitter;
            if (mt != null) {
                mt.stop();
                micTransmitter = null;
            }
            return;
        }
        if (forceRestart && micTransmitter != null) {
            micTransmitter.stop();
            micTransmitter = null;
        }
        if (micTransmitter == null) {
            // No mic is opened after stop or a failed start, because its frames could not be sent.
            if (!running) return;
            MicTransmitter mt = new MicTransmitter(this::sendMicFrame);
            // Mute is applied before start so a muted mic never sends a frame while it opens.
            mt.setMuted(micMuted);
            mt.start();
            // Wait (bounded) for the capture-start result so a failed device surfaces instead of
            // leaving a MicTransmitter that never produces frames.
            CaptureStartResult r = mt.awaitStarted(MIC_START_TIMEOUT_MS);
            // The generation is checked again after the blocking wait, because a newer request may
            // have arrived during it.
            if (gen != deviceGen.get()) {
                mt.stop();
                return; // superseded while opening; discard this transmitter
            }
            if (!r.success()) {
                mt.stop();
                // Reporting the failure resets the manager's mic state to OFF, so the same failing
                // device is not retried on every change.
                VoiceClientManager.onMicStartFailed(r);
                return;
            }
            // Mute is set again because setMuted may have run while micTransmitter was still null
            // and so never reached this instance.
            mt.setMuted(micMuted); // re-assert after success
            micTransmitter = mt;
        } else {
            micTransmitter.setMuted(micMuted); // already running: sync mute to desired state
        }
    }

    public boolean isMicSpeaking() {
        MicTransmitter mt = micTransmitter;
        return mt != null && mt.isSpeaking();
    }

    public void setRoutingMode(byte mode) {
        this.routingMode = mode;
    }

    /**
     * Tears down and reopens the mic so a device settings change takes effect. Runs entirely on
     * {@code deviceExec} so the blocking close/open never touches the render thread.
     */
    public void restartMic() {
        final long gen = deviceGen.incrementAndGet();
        deviceExec.execute(() -> {
            if (gen != deviceGen.get()) return;
            // With the mic off there is nothing to restart; the new device is picked up on the
            // next enable.
            if (micTransmitter == null) return; // mic wasn't live; the choice applies on next enable
            reconcileMic(true, gen, true);
        });
    }

    /** Tears down and reopens the playback mixer so a speaker device change takes effect. Off-thread. */
    public void restartMixer() {
        final long gen = deviceGen.incrementAndGet();
        deviceExec.execute(() -> {
            if (gen != deviceGen.get()) return;
            VoiceMixer m = mixer;
            if (m != null) {
                m.close();
                mixer = null;
                // The mixer is reopened only if it existed; before authentication ensureMixer
                // creates it later from receiveLoop.
                ensureMixer();
            }
        });
    }

    private void sendMicFrame(long seq, byte[] opus) {
        // routingMode is read on every frame, so a mode change takes effect from the next mic
        // frame.
        send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(routingMode, seq, opus, opus.length));
        micFramesSent.incrementAndGet();
    }

    private void ensureMixer() {
        if (mixer == null) {
            try {
                // Route the mixed playback to the mic transmitter's DSP as its echo reference.
                VoiceMixer.ReverseSink reverse = block -> {
                    MicTransmitter mt = micTransmitter;
                    if (mt != null) {
                        VoiceDsp dsp = mt.getDsp();
                        if (dsp != null) dsp.processReverse(block);
                    }
                };
                mixer = new VoiceMixer(proximityRange, reverse);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("[Voice] Failed to open playback mixer: {}", e.getMessage());
            }
        }
    }

    // ---- Socket send/receive ----

    private void send(byte type, byte[] payload) {
        DatagramSocket s = socket;
        // Sends are dropped without error after stop or a failed start.
        if (s == null || !running) return;
        try {
            byte[] datagram = VoiceWire.encode(playerUuid, secret, type, payload);
            s.send(new DatagramPacket(datagram, datagram.length, relayAddress));
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("[Voice] client send failed: {}", e.getMessage());
        }
    }

    /**
     * Sends a ping carrying the current nanotime; the relay's pong echoes it back, which yields an RTT
     * sample in receiveLoop. Sending nanotime is safe — it is only ever compared to itself.
     */
    private void sendPing() {
        // The ping body is 8 bytes, a big-endian nanoTime; receiveLoop reads it back from the pong
        // at offset 1.
        byte[] ts = ByteBuffer.allocate(8).putLong(System.nanoTime()).array();
        send(VoiceProtocol.TYPE_PING, ts);
    }

    private void keepAliveLoop() {
        // Request a reconnect once nothing has been received from the relay for 6 keep-alive intervals.
        final long staleThresholdNanos = (long) keepAliveMs * 6L * 1_000_000L;

        while (running) {
            try {
                Thread.sleep(keepAliveMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the thread exits.
                Thread.currentThread().interrupt();
                return;
            }

            // Before authentication, resend the connect request instead of the keepalive/watchdog, so
            // the handshake retries until the relay grants it.
            if (!authed) {
                send(VoiceProtocol.TYPE_AUTH, null);
                continue;
            }

            send(VoiceProtocol.TYPE_KEEPALIVE, null);
            // kaCounter is only touched on this thread, so it needs no synchronization; with 1000
            // ms ticks, stats are logged every 5 s.
            if (++kaCounter % 5 == 0) { // every 5th tick: ping for RTT + log statistics
                sendPing();
                long tx = micFramesSent.get();
                long rx = voiceFramesReceived.get();
                VoiceMixer m = mixer;
                if (m != null) {
                    // The mixer counters are cumulative; the deltas below are taken against the
                    // snapshots from the previous stats tick.
                    long plc = m.plcConcealed(), under = m.underruns(), late = m.lateDrops(), over = m.overflowDrops();
                    DorlaLixClient.LOGGER.info(
                            "[Voice] stats: mic sent +{}, rx +{} from {} sender(s) | rtt {}ms | jitter depth {}f target {}f | underruns +{} conceal(PLC) +{} late +{} overflow +{}",
                            tx - lastStatTx, rx - lastStatRx, m.activeSenderCount(),
                            lastRttMs >= 0 ? lastRttMs : -1, m.bufferedFrames(), m.maxTargetFrames(),
                            under - lastStatUnderruns, plc - lastStatPlc, late - lastStatLate, over - lastStatOverflow);
                    lastStatPlc = plc;
                    lastStatUnderruns = under;
                    lastStatLate = late;
                    lastStatOverflow = over;
                } else {
                    DorlaLixClient.LOGGER.info("[Voice] stats: mic sent +{} (={}), no playback mixer yet",
                            tx - lastStatTx, tx);
                }
                lastStatTx = tx;
                lastStatRx = rx;
            }

            // Watchdog: a silent relay means our session was likely lost, so ask the server for a new
            // voice session rather than sending audio into a dead one.
            if (!reconnecting && System.nanoTime() - lastInboundNanos > staleThresholdNanos) {
                reconnecting = true;
                DorlaLixClient.LOGGER.warn("[Voice] Relay silent — re-requesting voice session");
                VoiceClientManager.requestConnect();
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        while (running) {
            try {
                // The packet is reused, so its length must be read from this datagram before the
                // next receive.
                socket.receive(packet);
                VoiceWire.Header header = VoiceWire.parseHeader(packet.getData(), packet.getLength());
                if (header == null) continue;
                // Inbound datagrams are always addressed to our own UUID; drop anything else.
                if (!header.senderUuid().equals(playerUuid)) continue;
                byte[] body = VoiceWire.decryptBody(secret, header, packet.getData());

                // Only datagrams that pass the header and decryption steps count as relay activity
                // for the watchdog.
                lastInboundNanos = System.nanoTime();
                byte type = VoiceWire.bodyType(body);
                switch (type) {
                    case VoiceProtocol.TYPE_AUTH_ACK: // connect acknowledged
                        authed = true;
                        DorlaLixClient.LOGGER.info("[Voice] Relay session authenticated");
                        // The mixer is opened on the device thread, off the receive thread; after
                        // stop the executor rejects work, hence the check.
                        if (!deviceExec.isShutdown()) deviceExec.execute(this::ensureMixer);
                        break;
                    case VoiceProtocol.TYPE_VOICE: {
                        VoiceMixer m = mixer;
                        if (m != null) {
                            int off = VoicePackets.voiceOpusOffset();
                            m.offer(VoicePackets.voiceSender(body), VoicePackets.voiceSeq(body),
                                    VoicePackets.voiceMode(body), VoicePackets.voicePos(body),
                                    body, off, body.length - off);
                            voiceFramesReceived.incrementAndGet();
                        }
                        break;
                    }
                    case VoiceProtocol.TYPE_PONG: {
                        // Offset 1 skips the type byte returned by bodyType.
                        long sent = ByteBuffer.wrap(body, 1, 8).getLong();
                        long rttMs = (System.nanoTime() - sent) / 1_000_000L;
                        if (lastRttMs < 0) {
                            // Confirm the network path works on the first sample only.
                            DorlaLixClient.LOGGER.info("[Voice] Relay round-trip OK ({} ms)", rttMs);
                        }
                        lastRttMs = rttMs;
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                // Errors during shutdown, such as a closed socket, are not logged; other errors
                // are logged and the loop keeps running.
                if (running) {
                    DorlaLixClient.LOGGER.debug("[Voice] client receive error: {}", e.getMessage());
                }
            }
        }
    }
}
