package com.dorlalix.client.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * {@link AudioSink} backed by {@code javax.sound.sampled}. Wraps a
 * {@link SourceDataLine}; exceptions from opening the line propagate to the
 * caller.
 */
public final class JavaSoundAudioSink implements AudioSink {

    private final SourceDataLine line;

    public JavaSoundAudioSink(SourceDataLine line) {
        this.line = line;
    }

    /**
     * Open a signed 16-bit little-endian JavaSound line with the requested
     * channel count and internal buffer size, and start it.
     */
    public static JavaSoundAudioSink openDefault(int sampleRate, int channels, int bufferBytes)
            throws Exception {
        // Signed, little-endian 16-bit samples, so one frame is channels * 2 bytes, matching the
        // PCM the native sink receives.
        AudioFormat format = new AudioFormat(
                sampleRate, 16, channels, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
        // bufferBytes sets the line's internal buffer, which bounds what available() can report
        // before write blocks.
        line.open(format, bufferBytes);
        line.start();
        return new JavaSoundAudioSink(line);
    }

    /**
     * Backed by the line's own buffer, so this value is never Integer.MAX_VALUE.
     */
    @Override
    public int available() { return line.available(); }

    @Override
    public void write(byte[] pcm, int off, int len) { line.write(pcm, off, len); }

    @Override
    public void flush() {
        // Best-effort: a failure here is ignored.
        try { line.flush(); } catch (Exception ignored) {}
    }

    @Override
    public void close() {
        // Flush before stop so queued audio is discarded rather than drained; a failure at any
        // step skips the remaining ones.
        try { line.flush(); line.stop(); line.close(); } catch (Exception ignored) {}
    }
}
