package com.dorlalix.client.voice.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Converts device-rate float PCM to 48 kHz mono float via linear interpolation,
 * and hands it out as samples quantised to signed 16-bit.
 */
public final class MicResampler {
    /**
     * Source samples consumed per output sample; a 44.1 kHz device gives 44100 / 48000 = 0.91875,
     * so several outputs can come from one source sample pair.
     */
    private final double ratio;        // srcRate / dstRate
    private final int channels;
    private float[] src = new float[4096];
    private int srcLen = 0;
    private double pos = 0;
    private float[] out = new float[4096];
    private int outLen = 0;

    public MicResampler(int srcRate, int channels) {
        this.channels = Math.max(1, channels);
        this.ratio = srcRate / 48000.0;
    }

    /** Pushes raw float32 LE bytes in; frames are down-mixed to mono. */
    public void accept(byte[] float32le, int byteLen) {
        // Trailing bytes that do not fill a whole frame are ignored; with 2 channels, 20 bytes
        // yield 2 frames and the last 4 bytes are lost.
        int frames = byteLen / 4 / channels;
        if (frames <= 0) return;
        ensureSrc(srcLen + frames);
        ByteBuffer bb = ByteBuffer.wrap(float32le, 0, byteLen).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            float acc = 0f;
            for (int c = 0; c < channels; c++) acc += bb.getFloat();
            // Down-mix averages the channels, so a full-scale stereo signal stays within -1..1.
            src[srcLen++] = acc / channels;
        }
        resample();
    }

    private void resample() {
        // Interpolation reads src[i + 1], so the newest sample stays buffered until the next push
        // supplies its neighbour.
        while (pos + 1.0 < srcLen) {
            int i = (int) pos;
            double frac = pos - i;
            float s = (float) (src[i] * (1.0 - frac) + src[i + 1] * frac);
            ensureOut(outLen + 1);
            out[outLen++] = s;
            pos += ratio;
        }
        // Discard consumed source samples, keeping the fractional read position. Above twice the
        // target rate the read position can step past the buffered samples; it then stays ahead of
        // the next ones.
        int drop = (int) Math.min(Math.floor(pos), srcLen);
        // Example: pos 5.3 with srcLen 6 drops 5 samples, keeps one, and leaves pos at 0.3.
        if (drop > 0) {
            System.arraycopy(src, drop, src, 0, srcLen - drop);
            srcLen -= drop;
            pos -= drop;
        }
    }

    /** Number of resampled 48 kHz samples ready to pull. */
    public int available() {
        return outLen;
    }

    /** Pulls {@code n} resampled samples as signed shorts into {@code dst[0..n)}. */
    public void pull(short[] dst, int n) {
        for (int i = 0; i < n; i++) {
            float v = out[i];
            if (v > 1f) v = 1f; else if (v < -1f) v = -1f;
            // Scaling by 32767 maps -1 to -32767, so -32768 is never produced.
            dst[i] = (short) (v * 32767f);
        }
        int rem = outLen - n;
        System.arraycopy(out, n, out, 0, rem);
        outLen = rem;
    }

    private void ensureSrc(int needed) {
        // Doubling keeps repeated small pushes to amortised constant copying.
        if (needed > src.length) src = Arrays.copyOf(src, Math.max(needed, src.length * 2));
    }

    private void ensureOut(int needed) {
        if (needed > out.length) out = Arrays.copyOf(out, Math.max(needed, out.length * 2));
    }
}
