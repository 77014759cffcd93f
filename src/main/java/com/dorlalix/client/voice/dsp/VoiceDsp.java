package com.dorlalix.client.voice.dsp;

import com.dorlalix.client.DorlaLixClient;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * WebRTC Audio Processing Module wrapper:
 *
 * <ul>
 *   <li><b>Echo cancellation</b> — through a far-end reference, so speaking
 *       while remote voice plays from speakers does not leak other players
 *       back into the mic.</li>
 *   <li><b>Noise suppression</b></li>
 *   <li><b>HP filter</b> — cuts rumble below the voice band.</li>
 *   <li><b>Gain control</b> — levels quiet and loud talkers alike.</li>
 * </ul>
 *
 * Works on 10 ms blocks (480 samples), mono 48 kHz throughout.
 */
public final class VoiceDsp {
    private static final int BLOCK_SAMPLES = 480; // 10 ms @ 48 kHz mono
    /**
     * Two bytes per signed 16-bit sample, so 960 bytes per block.
     */
    private static final int BLOCK_BYTES = BLOCK_SAMPLES * 2;

    private final AudioProcessing apm;
    private final AudioProcessingStreamConfig streamConfig;
    /**
     * Each method reuses its own scratch arrays, so two concurrent calls to the same method would
     * overwrite each other's data.
     */
    private final byte[] capIn = new byte[BLOCK_BYTES];
    private final byte[] capOut = new byte[BLOCK_BYTES];
    private final byte[] revIn = new byte[BLOCK_BYTES];
    private final byte[] revOut = new byte[BLOCK_BYTES];

    public VoiceDsp(boolean aec, boolean noiseSuppression, boolean autoGain) {
        apm = new AudioProcessing();
        streamConfig = new AudioProcessingStreamConfig(48_000, 1);

        AudioProcessingConfig config = new AudioProcessingConfig();
        config.echoCanceller.enabled = aec;
        config.echoCanceller.enforceHighPassFiltering = true;
        config.noiseSuppression.enabled = noiseSuppression;
        config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.HIGH;
        config.gainControl.enabled = autoGain;
        config.highPassFilter.enabled = true;
        apm.applyConfig(config);

        DorlaLixClient.LOGGER.info("[Voice] APM ready (AEC={}, NS={}, AGC={})",
                aec, noiseSuppression, autoGain);
    }

    /** Cleans one 10 ms capture block in place. */
    public void processCapture(short[] block) {
        // Input and output go through separate byte scratch arrays.
        shortsToBytes(block, capIn);
        // Input and output share one 48 kHz mono config, so the module does no rate or channel
        // conversion.
        apm.processStream(capIn, streamConfig, streamConfig, capOut);
        bytesToShorts(capOut, block);
    }

    /** Feeds one 10 ms far-end (speaker) block as the AEC reference. */
    public void processReverse(short[] block) {
        shortsToBytes(block, revIn);
        // revOut is never read; the call only feeds the echo reference.
        apm.processReverseStream(revIn, streamConfig, streamConfig, revOut);
    }

    /** Syncs the AEC reference with the audio device output latency. */
    public void setStreamDelayMs(int ms) {
        apm.setStreamDelayMs(ms);
    }

    public void close() {
        try {
            // Exceptions from dispose are swallowed, so close never throws.
            apm.dispose();
        } catch (Exception ignored) {}
    }

    private static void shortsToBytes(short[] src, byte[] dst) {
        ByteBuffer bb = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
        // Only the first 480 samples are read, so the block must hold at least that many.
        for (int i = 0; i < BLOCK_SAMPLES; i++) bb.putShort(src[i]);
    }

    private static void bytesToShorts(byte[] src, short[] dst) {
        ByteBuffer bb = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < BLOCK_SAMPLES; i++) dst[i] = bb.getShort();
    }
}
