package com.dorlalix.voice;

import com.dorlalix.client.voice.codec.MicResampler;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.client.voice.dsp.VoiceDsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The mic path on generated audio: resampling, Opus and the WebRTC processing module. */
class VoiceAudioTest {

    /** A 440 Hz tone at the given rate, as interleaved float32 LE frames of {@code channels}. */
    private static byte[] tone(int rate, int channels, int frames) {
        // Four bytes per float32 sample, for each channel of each frame.
        ByteBuffer bb = ByteBuffer.allocate(frames * channels * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            float s = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) bb.putFloat(s);
        }
        return bb.array();
    }

    private static double rms(short[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) pcm[i] * pcm[i];
        return Math.sqrt(sum / (to - from));
    }

    @Test
    void resampledToneSurvivesOpusEncodeAndDecode() throws Exception {
        MicResampler resampler = new MicResampler(44_100, 2);
        // 44,100 / 5 = 8,820 stereo frames, which is 200 ms.
        byte[] input = tone(44_100, 2, 44_100 / 5); // 200 ms
        resampler.accept(input, input.length);
        // 200 ms at 48 kHz, less the one source sample kept for interpolation.
        assertTrue(Math.abs(resampler.available() - 9600) <= 2, "available " + resampler.available());

        OpusVoiceCodec codec = new OpusVoiceCodec();
        short[] frame = new short[960];
        short[] decoded = new short[960];
        double lastRms = 0;
        int frames = 0;
        // 960 samples make one 20 ms frame at 48 kHz. With fewer than 9,600 samples available,
        // this gives 9 whole frames.
        while (resampler.available() >= 960) {
            resampler.pull(frame, 960);
            byte[] opus = codec.encode(frame);
            assertNotNull(opus);
            assertTrue(opus.length > 0 && opus.length < 200, "20 ms at 24 kb/s is about 60 bytes");
            assertEquals(960, codec.decode(opus, 0, opus.length, decoded));
            lastRms = rms(decoded, 0, 960);
            frames++;
        }
        assertEquals(9, frames);
        // 0.5 full scale sine: rms about 0.35 * 32767.
        assertEquals(0.354 * 32767, lastRms, 0.2 * 0.354 * 32767);
        // Concealment for a lost packet also yields one full 960-sample frame.
        assertEquals(960, codec.decodePlc(decoded));
    }

    @Test
    void resamplerKeepsTheToneFromADeviceAboveTwiceTheTargetRate() {
        // 176,400 Hz is 4 x 44,100, above 96,000, which is twice the 48 kHz target.
        int rate = 176_400;
        MicResampler resampler = new MicResampler(rate, 1);
        byte[] input = tone(rate, 1, rate / 5); // 200 ms, fed in device buffers of 1024 frames
        // 4,096 bytes are 1,024 mono float frames per chunk.
        for (int off = 0; off < input.length; off += 4096) {
            byte[] buffer = Arrays.copyOfRange(input, off, Math.min(input.length, off + 4096));
            resampler.accept(buffer, buffer.length);
        }
        assertTrue(Math.abs(resampler.available() - 9600) <= 2, "available " + resampler.available());
        // 9,596 stays below the lowest count the 2-sample slack allows. Each sample must be within
        // 20 of 32,767-scaled expected values.
        short[] out = new short[9596];
        resampler.pull(out, out.length);
        for (int k = 0; k < out.length; k++) {
            double expected = 0.5 * Math.sin(2 * Math.PI * 440 * k / 48_000.0) * 32767;
            assertEquals(expected, out[k], 20, "sample " + k);
        }
    }

    @Test
    void processingModuleRemovesLowRumble() {
        VoiceDsp dsp = new VoiceDsp(false, false, false);
        try {
            short[] block = new short[480];
            double lastRms = 0;
            // 100 blocks give the filter time to settle, and only the last block is measured.
            for (int n = 0; n < 100; n++) {
                for (int i = 0; i < 480; i++) {
                    // A constant offset: nothing of it lies in the voice band.
                    block[i] = 8000;
                }
                dsp.processCapture(block);
                lastRms = rms(block, 0, 480);
            }
            // 800 is a tenth of the constant 8000 level.
            assertTrue(lastRms < 800, "high-pass filter left " + lastRms);
        } finally {
            dsp.close();
        }
    }
}
