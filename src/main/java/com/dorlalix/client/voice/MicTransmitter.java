package com.dorlalix.client.voice;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.AudioCapture;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.codec.MicResampler;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.client.voice.dsp.VoiceDsp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Mic capture → resample → DSP → encode Opus → hand the frame off to a
 * caller-supplied sink.
 *
 * This class owns the capture + codec + DSP loops; the caller owns the
 * transport.
 */
public final class MicTransmitter {

    /** Caller provides this — one method, one transport knob. */
    public interface FrameSink {
        void send(long sequence, byte[] frame);
    }

    // Speak-indicator threshold and hold time.
    private static final double SPEAKING_THRESHOLD_DBFS = -50.0;
    private static final long SPEAKING_HOLD_NANOS = 250_000_000L;

    private final FrameSink sink;
    private volatile boolean running;
    private volatile boolean muted;
    private volatile Thread thread;
    /**
     * Touched only by the capture thread, so it needs no volatile; it numbers sent frames only, so
     * muted or gated frames leave no gaps.
     */
    private long seq = 0;
    // Live DSP instance of the running capture thread.
    private volatile VoiceDsp dsp;
    private volatile long speakingUntilNanos;

    // Start handshake: the capture thread reports its verdict through
    // startResult and releases startLatch.
    private static final long STOP_JOIN_TIMEOUT_MS = 1500;
    /**
     * Single-use latch: a MicTransmitter can report its start verdict once, so restarting after
     * stop needs a new instance.
     */
    private final CountDownLatch startLatch = new CountDownLatch(1);
    private volatile CaptureStartResult startResult;

    public MicTransmitter(FrameSink sink) {
        this.sink = sink;
    }

    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isMuted() { return muted; }

    /** Live DSP handle. Null until started, after stop, or when DSP is
     *  unavailable — callers must null-check. */
    public VoiceDsp getDsp() { return dsp; }

    /**
     * True while the hold timer from the last above-threshold frame hasn't
     * expired, so the indicator doesn't flicker on small pauses.
     */
    public boolean isSpeaking() {
        return !muted && System.nanoTime() < speakingUntilNanos;
    }

    public void start() {
        // Check and set are not atomic; concurrent start calls could spawn two capture threads.
        if (running) return;
        running = true;
        thread = new Thread(this::run, "dorlalix-voice-mic");
        thread.setDaemon(true);
        thread.start();
    }

    /** BLOCKS up to {@code STOP_JOIN_TIMEOUT_MS} for the capture thread to
     *  exit. */
    public void stop() {
        running = false;
        Thread t = thread;
        // Skips the join when called from the capture thread itself, which would otherwise wait on
        // its own exit.
        if (t == null || t == Thread.currentThread()) return;
        // Interrupt wakes the 5 ms sleep in the loop so the thread notices running is false
        // promptly.
        t.interrupt();
        try { t.join(STOP_JOIN_TIMEOUT_MS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        if (t.isAlive()) {
            DorlaLixClient.LOGGER.warn("[Voice] Mic capture thread did not exit within {} ms", STOP_JOIN_TIMEOUT_MS);
        }
    }

    /**
     * Block up to {@code timeoutMs} for the capture thread to report a verdict.
     * On timeout the capture is stopped and a failure is returned.
     */
    public CaptureStartResult awaitStarted(long timeoutMs) {
        try {
            if (!startLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Stopping here makes a late first frame unable to start sending after the caller
                // has given up.
                stop();
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        "mic first frame not received within " + timeoutMs + " ms");
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN, "interrupted awaiting mic start");
        }
        CaptureStartResult r = startResult;
        // A missing result after the latch opens is treated as success.
        return r != null ? r : CaptureStartResult.ok();
    }

    private void run() {
        AudioCapture mic = null;
        try {
            mic = CaptureFactory.createMicCapture();
            mic.start(DorlaLixClientConfig.getVoiceInputDevice());

            MicResampler resampler = null;
            OpusVoiceCodec codec = new OpusVoiceCodec();

            // APM handles AEC + NS + AGC on 10 ms blocks. Null dsp if it
            // could not be created — we still send audio, just raw.
            boolean aec = DorlaLixClientConfig.isVoiceAecEnabled();
            boolean ns = DorlaLixClientConfig.isVoiceNoiseSuppression();
            boolean agc = DorlaLixClientConfig.isVoiceAutoGain();
            try {
                dsp = new VoiceDsp(aec, ns, agc);
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[Voice] APM unavailable, running without DSP: {}", t.toString());
            }
            // The DSP failure is logged but not fatal; frames continue unprocessed.
            DorlaLixClient.LOGGER.info("[Voice] Mic transmit thread started (DSP={})", dsp != null);

            // Accumulate APM 10 ms blocks into 20 ms Opus frames before
            // encoding. 480 samples per 10 ms block at 48 kHz.
            final int APM_BLOCK = 480;                 // 10 ms
            final int OPUS_FRAME = 960;                // 20 ms
            short[] block = new short[APM_BLOCK];
            short[] frame = new short[OPUS_FRAME];
            int filled = 0;
            long dspNanos = 0;
            int dspBlocks = 0;

            while (running) {
                byte[] pcm = mic.drainPcmBuffer();
                // Short sleep avoids spinning while the device has no new data.
                if (pcm == null || pcm.length == 0) { Thread.sleep(5); continue; }

                // Resampler is built lazily because the device's rate and channel count are only
                // relied on once data flows; first data is also the success signal.
                if (resampler == null) {
                    resampler = new MicResampler(mic.getSampleRate(), mic.getChannels());
                    DorlaLixClient.LOGGER.info("[Voice] Mic capture format: {} Hz, {} ch",
                            mic.getSampleRate(), mic.getChannels());
                    if (startResult == null) {
                        startResult = CaptureStartResult.ok();
                        startLatch.countDown();
                    }
                }
                resampler.accept(pcm, pcm.length);

                while (resampler.available() >= APM_BLOCK) {
                    resampler.pull(block, APM_BLOCK);

                    // Capture-side APM processing of this block.
                    if (dsp != null) {
                        long t0 = System.nanoTime();
                        dsp.processCapture(block);
                        dspNanos += System.nanoTime() - t0;
                        dspBlocks++;
                    }

                    // Two 480-sample blocks fill one 960-sample frame exactly, so filled never
                    // exceeds OPUS_FRAME.
                    System.arraycopy(block, 0, frame, filled, APM_BLOCK);
                    filled += APM_BLOCK;
                    if (filled >= OPUS_FRAME) {
                        // ── Pre-Opus gain ─────────────────────────────────────
                        if (!DorlaLixClientConfig.isVoiceAutoGain()) {
                            int gainDb = DorlaLixClientConfig.getVoiceMicGainDb();
                            // Decibels to linear amplitude, e.g. +6 dB gives about 2.0x, -6 dB
                            // about 0.5x.
                            if (gainDb != 0) applyGain(frame, (float) Math.pow(10.0, gainDb / 20.0));
                        }

                        // ── Speaking indicator + noise gate (VOICE_ACTIVATED) ──
                        double level = frameDbfs(frame);
                        // Speaking is tracked before gating and muting, so isSpeaking applies its
                        // own mute check.
                        if (level > SPEAKING_THRESHOLD_DBFS) {
                            speakingUntilNanos = System.nanoTime() + SPEAKING_HOLD_NANOS;
                        }
                        boolean gated = false;
                        if ("VOICE_ACTIVATED".equals(DorlaLixClientConfig.getVoiceActivationMode())) {
                            gated = level < DorlaLixClientConfig.getVoiceActivationThresholdDb();
                        }

                        // Encoding always runs, even when muted or gated, so the codec sees a
                        // continuous stream.
                        byte[] opus = codec.encode(frame);
                        if (opus != null && !muted && !gated) {
                            sink.send(seq++, opus);
                        }
                        filled = 0;
                    }

                    // Every 500 blocks, about 5 s of audio, log and reset the average DSP cost.
                    if (dspBlocks >= 500) {
                        DorlaLixClient.LOGGER.debug("[Voice] APM avg {} us per 10 ms block",
                                dspNanos / dspBlocks / 1000);
                        dspNanos = 0; dspBlocks = 0;
                    }
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("[Voice] Mic transmit error: {}", e.getMessage());
            // Exceptions before the first frame, such as the device failing to open, are reported
            // as a busy device.
            if (startResult == null) {
                startResult = CaptureStartResult.fail(CaptureFailureReason.DEVICE_BUSY,
                        "mic capture failed to open: " + e.getMessage());
            }
        } finally {
            if (mic != null) try { mic.stop(); } catch (Exception ignored) {}
            // Cleared so getDsp stops returning a closed instance.
            VoiceDsp d = dsp; if (d != null) { d.close(); dsp = null; }
            if (startResult == null) {
                startResult = CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        "mic capture thread exited before first frame");
            }
            // Always released so awaitStarted never waits out its full timeout after the thread
            // has ended.
            startLatch.countDown();
            DorlaLixClient.LOGGER.info("[Voice] Mic transmit stopped");
        }
    }

    // ── Audio helpers ──

    private static void applyGain(short[] frame, float gain) {
        for (int i = 0; i < frame.length; i++) {
            int v = Math.round(frame[i] * gain);
            // Clamp to 16-bit range instead of letting the cast wrap loud samples to the opposite
            // sign.
            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
            else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            frame[i] = (short) v;
        }
    }

    private static double frameDbfs(short[] frame) {
        double sumSq = 0;
        for (short s : frame) {
            double n = s / 32768.0;
            sumSq += n * n;
        }
        double rms = Math.sqrt(sumSq / frame.length);
        // Floors silence at -90 dBFS to avoid log10 of zero; full-scale square wave gives 0 dBFS.
        if (rms <= 1e-7) return -90.0;
        return Math.max(-90.0, 20.0 * Math.log10(rms));
    }
}
