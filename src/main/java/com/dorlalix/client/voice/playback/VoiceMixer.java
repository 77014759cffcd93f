package com.dorlalix.client.voice.playback;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.audio.AudioSink;
import com.dorlalix.client.audio.AudioSinks;
import com.dorlalix.client.audio.JavaSoundAudioSink;
import com.dorlalix.client.capture.SpeakerDevices;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.voice.common.VoiceProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.class_310;

/**
 * Receiving side of proximity VC: per-remote-sender Opus un-jitter + decode
 * (with packet-loss concealment) and mixdown, producing one mixed 960-sample
 * frame per iteration so all players stay time-aligned.
 *
 * <p>Runs on a single daemon drain thread; inbound frames arrive through offer().
 */
public final class VoiceMixer {
    /** Target buffered depth when a sender starts speaking. */
    private static final int JITTER_TARGET_FRAMES = 2;          // 40 ms floor
    /** Hard ceiling the adaptive jitter buffer may grow to under sustained loss. */
    private static final int MAX_TARGET_FRAMES = 10;            // 200 ms
    /**
     * Kept above MAX_TARGET_FRAMES, so even the largest jitter target fits without overflow drops.
     */
    private static final int MAX_BUFFER_FRAMES = 16;            // 320 ms ceiling
    /** Clean 20 ms frames before the target steps back down. */
    private static final int DECAY_FRAMES = 250;                // 5 s
    private static final long CLOSE_JOIN_TIMEOUT_MS = 1000;

    private final int proximityRange;
    private final ReverseSink reverseSink; // fed the played mix for AEC/NS/AGC
    private final Map<UUID, Sender> senders = new ConcurrentHashMap<>();
    private final AtomicLong plcConcealed = new AtomicLong();
    private final AtomicLong underruns = new AtomicLong();
    private final AtomicLong lateDrops = new AtomicLong();
    private final AtomicLong overflowDrops = new AtomicLong();
    private volatile AudioSink sink;
    private volatile boolean running;
    private volatile Thread thread;

    /** Receives each played mix block as the DSP echo-reference signal. */
    public interface ReverseSink {
        void accept(short[] pcm);
    }

    public VoiceMixer(int proximityRange, ReverseSink reverseSink) throws Exception {
        // A non-positive range falls back to 32, so the fade span in baseGainFor is never zero or
        // negative.
        this.proximityRange = proximityRange > 0 ? proximityRange : 32;
        this.reverseSink = reverseSink;
        this.sink = AudioSinks.open(48_000, 1, true, () -> {
            try {
                // 16-bit signed little-endian mono, matching how loop() packs each mix frame into
                // bytes.
                AudioFormat format = new AudioFormat(48_000f, 16, 1, true, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                // Honour the configured output device, falling back to the default
                // line if it's gone.
                Mixer.Info mixerInfo =
                        SpeakerDevices.findMixerInfo(DorlaLixClientConfig.getVoiceOutputDevice());
                SourceDataLine line;
                if (mixerInfo != null && AudioSystem.getMixer(mixerInfo).isLineSupported(info)) {
                    line = (SourceDataLine) AudioSystem.getMixer(mixerInfo).getLine(info);
                } else {
                    line = (SourceDataLine) AudioSystem.getLine(info);
                }
                // ~160 ms of slack so a short hitch doesn't underrun the device.
                line.open(format, 15_360);
                line.start();
                return new JavaSoundAudioSink(line);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        this.running = true;
        this.thread = new Thread(this::loop, "dorlalix-voice-mixer");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public int activeSenderCount() { return senders.size(); }

    /** Total opus frames currently buffered across all active senders. */
    public int bufferedFrames() {
        int n = 0;
        for (Sender s : senders.values()) n += s.buffer.size();
        return n;
    }

    /** Largest current per-sender jitter target, in frames (adaptation indicator). */
    public int maxTargetFrames() {
        int t = 0;
        for (Sender s : senders.values()) t = Math.max(t, s.targetFrames);
        return t;
    }

    public long plcConcealed() { return plcConcealed.get(); }
    public long underruns() { return underruns.get(); }
    public long lateDrops() { return lateDrops.get(); }
    public long overflowDrops() { return overflowDrops.get(); }

    /**
     * Buffers one received Opus frame with sequence number {@code seq}.
     * Frames behind the play head are dropped as late.
     */
    public void offer(UUID senderId, long seq, byte mode, float[] pos,
                      byte[] body, int opusOffset, int opusLen) {
        Sender s = senders.get(senderId);
        if (s == null) {
            try {
                s = new Sender();
            } catch (Exception e) {
                return;
            }
            s.id = senderId;
            senders.put(senderId, s);
        }
        s.mode = mode;
        s.x = pos[0];
        s.y = pos[1];
        s.z = pos[2];
        // Before priming, any sequence number is accepted, since playHead is still -1 or stale.
        if (s.primed && seq < s.playHead) {
            lateDrops.incrementAndGet();
            return;
        }
        // Copies the Opus slice so the caller can reuse body after offer returns.
        s.buffer.put(seq, Arrays.copyOfRange(body, opusOffset, opusOffset + opusLen));
        // Bounded buffer: if way behind (stalled), drop oldest rather than grow without limit.
        while (s.buffer.size() > MAX_BUFFER_FRAMES) {
            // Removes the lowest sequence number, the frame closest to the play head.
            s.buffer.pollFirstEntry();
            overflowDrops.incrementAndGet();
        }
    }

    public void close() {
        // Stop the drain thread and wait briefly for it before closing the sink.
        running = false;
        Thread t = thread;
        // Joining from the mixer thread itself would wait on its own exit, so that case skips
        // straight to closing the sink.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(CLOSE_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (t.isAlive()) {
                DorlaLixClient.LOGGER.warn("[Voice] Mixer loop did not exit within {} ms; closing line anyway", CLOSE_JOIN_TIMEOUT_MS);
            }
        }
        AudioSink s = sink;
        if (s != null) {
            try { s.close(); } catch (Exception ignored) {}
        }
        senders.clear();
    }

    // ── mix loop ────────────────────────────────────────────────────────

    private void loop() {
        float[] acc = new float[960];
        short[] mix = new short[960];
        short[] frame = new short[960];
        short[] half = new short[480];
        byte[] outBytes = new byte[1920];

        while (running) {
            // Every pass produces exactly one 20 ms frame of 960 samples, whether or not any
            // sender has audio.
            Arrays.fill(acc, 0f);
            for (Sender s : senders.values()) {
                // nextFrame runs before the gain check, so muted or out-of-range senders keep
                // draining and stay time-aligned for when they become audible.
                if (!nextFrame(s, frame)) continue;
                float gain = gainFor(s);
                if (gain <= 0f) continue;
                for (int i = 0; i < frame.length; i++) acc[i] += frame[i] * gain;
            }
            float master = DorlaLixClientConfig.getVoiceOutputVolume();
            for (int i = 0; i < mix.length; i++) {
                float v = acc[i] * master;
                // Clamped before the cast because a float-to-short cast narrows through int and
                // would wrap instead of saturating.
                if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
                mix[i] = (short) v;
            }
            ByteBuffer bb = ByteBuffer.wrap(outBytes).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < mix.length; i++) bb.putShort(mix[i]);
            sink.write(outBytes, 0, outBytes.length);
            // Feed the played mix back as the AEC reference (two 10 ms blocks).
            if (reverseSink != null) {
                System.arraycopy(mix, 0, half, 0, half.length);
                // Cloned because half is overwritten for the second block while the receiver may
                // still hold the first.
                reverseSink.accept(half.clone());
                System.arraycopy(mix, half.length, half, 0, half.length);
                reverseSink.accept(half.clone());
            }
        }
    }

    /**
     * Pulls the next frame for a sender, honouring the adaptive jitter depth.
     * Returns false to skip (priming, buffer empty, or decode failure).
     */
    private boolean nextFrame(Sender s, short[] out) {
        if (!s.primed) {
            if (s.buffer.isEmpty()) {
                s.drainedFrames++;
                return false;
            }
            // drainedFrames starts at MAX_TARGET_FRAMES, so a brand-new sender is never counted as
            // an underrun.
            if (s.drainedFrames < MAX_TARGET_FRAMES) {
                // The sender resumed within a gap the jitter ceiling can cover → the drain was
                // an underrun. Grow the jitter floor so this burst starts with more cushion; a
                // longer gap was the end of an utterance.
                underruns.incrementAndGet();
                s.targetFrames = Math.min(MAX_TARGET_FRAMES, s.targetFrames + 1);
                s.cleanFrames = 0;
                // Setting the counter to the ceiling ensures one drain is counted as one underrun,
                // however long priming then takes.
                s.drainedFrames = MAX_TARGET_FRAMES;
            }
            // Playback starts only once targetFrames frames are queued; e.g. a target of 3 delays
            // the first frame by 60 ms.
            if (s.buffer.size() < s.targetFrames) return false;
            s.playHead = s.buffer.firstKey();
            s.primed = true;
        }
        // A late frame can slip in below the play head while offer() races this thread; drop it.
        s.buffer.headMap(s.playHead).clear();
        if (s.buffer.isEmpty()) {
            // Buffer drained: an underrun if the sender resumes soon, else the end of an utterance
            // (told apart above when the next frame arrives).
            s.drainedFrames = 0;
            s.primed = false;          // re-prime, at a bigger depth after an underrun
            return false;
        }
        // A missing frame is concealed by PLC. Skip ahead only if we have
        // fallen far behind.
        Long first = s.buffer.firstKey(); // non-null here
        // Example: playHead 100 with lowest buffered seq 120 is a gap of 20 > 16, so play jumps to
        // 120 instead of concealing 20 frames.
        if (first - s.playHead > MAX_BUFFER_FRAMES) s.playHead = first;

        // A null result means the frame never arrived, and it is concealed below.
        byte[] opus = s.buffer.remove(s.playHead);
        s.playHead++;
        boolean concealed = (opus == null);
        if (concealed) plcConcealed.incrementAndGet();
        int n = concealed ? s.codec.decodePlc(out) : s.codec.decode(opus, 0, opus.length, out);
        // Slow recovery: step the cushion back down after a long run, but
        // never below JITTER_TARGET_FRAMES.
        if (s.targetFrames > JITTER_TARGET_FRAMES && ++s.cleanFrames >= DECAY_FRAMES) {
            s.targetFrames--;
            s.cleanFrames = 0;
        }
        // Decode failure (-1) or zero samples skips this sender for the pass; playHead has already
        // advanced.
        return n > 0;
    }

    // ── distance gain ───────────────────────────────────────────────────

    /** Personal per-player volume layered onto the base. */
    private float gainFor(Sender s) {
        float user = DorlaLixClientConfig.getVoicePlayerVolume(s.id);
        // Zero or negative per-player volume yields 0, which makes loop() skip mixing this sender.
        if (user <= 0f) return 0f;          // muted — no point computing distance
        return baseGainFor(s) * user;
    }

    private float baseGainFor(Sender s) {
        if (s.mode == VoiceProtocol.MODE_STREAM_BOUND) return 1f; // global, not distance-attenuated
        class_310 mc = class_310.method_1551();
        // With field_1724 null, no distance is computed and the sender plays at full base gain.
        if (mc.field_1724 == null) return 1f;
        double dx = mc.field_1724.method_23317() - s.x;
        double dy = mc.field_1724.method_23318() - s.y;
        double dz = mc.field_1724.method_23321() - s.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Full volume within a quarter of the range, then a smoothstep fade to silence.
        double full = proximityRange * 0.25;
        if (dist <= full) return 1f;
        if (dist >= proximityRange) return 0f;
        // Example: range 32 gives full = 8; at dist 20, u = 12 / 24 = 0.5 and gain = 0.25 * 2 =
        // 0.5.
        double u = (proximityRange - dist) / (proximityRange - full);
        return (float) (u * u * (3.0 - 2.0 * u));
    }

    private static final class Sender {
        final OpusVoiceCodec codec;
        final ConcurrentSkipListMap<Long, byte[]> buffer = new ConcurrentSkipListMap<>();
        /**
         * Stays -1 until the first priming sets it to the lowest buffered sequence.
         */
        volatile long playHead = -1;     // next seq to play
        volatile boolean primed = false;
        /**
         * targetFrames, cleanFrames and drainedFrames are written only by nextFrame on the mixer
         * thread.
         */
        int targetFrames = JITTER_TARGET_FRAMES; // adaptive jitter floor (frames)
        int cleanFrames = 0;    // frames played since last depth change
        int drainedFrames = MAX_TARGET_FRAMES; // mix frames since the buffer ran dry
        volatile UUID id;
        volatile byte mode;
        volatile float x, y, z;

        Sender() throws Exception {
            codec = new OpusVoiceCodec();
        }
    }
}
