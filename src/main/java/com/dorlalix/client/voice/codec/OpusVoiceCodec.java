package com.dorlalix.client.voice.codec;

import com.dorlalix.client.DorlaLixClient;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Voice-tuned Opus pair backed by the pure-Java Concentus codec.
 *
 * Mono / 48 kHz / 20 ms frames give exactly 960 samples per encode and decode
 * call. One instance per remote sender: decoding stays per-stream to preserve
 * Opus state across packets, and PLC uses the same decoder.
 */
public final class OpusVoiceCodec {
    private final OpusEncoder encoder;
    private final OpusDecoder decoder;
    /**
     * Caps one encoded packet at 512 bytes; at 24 kbit/s a 20 ms frame averages 24000 * 0.02 / 8 =
     * 60 bytes.
     */
    private final byte[] encodeScratch = new byte[512];

    public OpusVoiceCodec() throws OpusException {
        encoder = new OpusEncoder(48_000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(24_000);
        encoder.setComplexity(5);
        encoder.setPacketLossPercent(10);     // lets the encoder plan in-band FEC
        decoder = new OpusDecoder(48_000, 1);
    }

    /** Encodes one 20 ms mono frame (960 samples); returns null on failure. */
    public byte[] encode(short[] pcm) {
        try {
            // Returns the bytes written, which are copied out because the scratch array is reused
            // on every call.
            int n = encoder.encode(pcm, 0, 960, encodeScratch, 0, encodeScratch.length);
            byte[] out = new byte[n];
            System.arraycopy(encodeScratch, 0, out, 0, n);
            return out;
        } catch (OpusException e) {
            DorlaLixClient.LOGGER.debug("[Voice] Opus encode failed: {}", e.getMessage());
            return null;
        }
    }

    /** Decodes one frame of Opus into {@code out}; returns samples per channel, or -1. */
    public int decode(byte[] opus, int offset, int len, short[] out) {
        try {
            // 960 is the most samples written per call; the final false decodes the packet itself
            // rather than its in-band FEC.
            return decoder.decode(opus, offset, len, out, 0, 960, false);
        } catch (OpusException e) {
            DorlaLixClient.LOGGER.debug("[Voice] Opus decode failed: {}", e.getMessage());
            return -1;
        }
    }

    /** Packet-loss concealment: synthesises one frame without encoded input. */
    public int decodePlc(short[] out) {
        try {
            // A null packet makes the decoder synthesise one frame from its own state, so it must
            // be the same decoder that decoded this stream.
            return decoder.decode(null, 0, 0, out, 0, 960, false);
        } catch (OpusException e) {
            return -1;
        }
    }
}
