package com.dorlalix.client.audio;

/**
 * Abstraction over the monitor playback path. Captured 16-bit PCM frames are
 * fed in here regardless of which backend is active.
 *
 * <p>Two backends exist:</p>
 * <ul>
 *   <li>{@link LinuxNativeAudioSink} — native playback via the
 *       {@code dorlalix_audio_play_*} symbols (Linux).</li>
 *   <li>{@link JavaSoundAudioSink} — {@code javax.sound.sampled.SourceDataLine}.</li>
 * </ul>
 *
 * <p>Pick a backend via {@link AudioSinks#open} and never downcast to a
 * concrete sink.</p>
 */
public interface AudioSink {

    /**
     * Bytes writable without blocking. {@link Integer#MAX_VALUE} means an
     * unbounded sink.
     */
    int available();

    /** Stream {@code len} bytes of PCM starting at {@code off}. */
    void write(byte[] pcm, int off, int len);

    /** Discard buffered audio; no-op for streaming backends. */
    void flush();

    /** Release the sink. */
    void close();
}
