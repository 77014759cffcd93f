package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * {@link AudioCapture} backend using Java's built-in {@link AudioSystem} API.
 *
 * <h3>Thread safety</h3>
 * {@link #drainPcmBuffer()} is synchronised via an internal monitor on the
 * pending-buffer queue. The capture thread pushes chunks; callers drain them.
 *
 * <h3>Sample format delivered to callers</h3>
 * Float32 in native byte order (range −1.0…1.0), interleaved, 48 kHz stereo.
 */
public class JavaSoundAudioCapture implements AudioCapture {

    // ── Audio format constants ────────────────────────────────────────────────

    private static final int SAMPLE_RATE      = 48000;
    /**
     * Stereo is fixed; the 3840-byte capture buffer and the 4-byte-per-sample conversion both
     * assume two interleaved channels.
     */
    private static final int CHANNELS         = 2;
    /**
     * Signed 16-bit little-endian is what int16ToFloat32 reads, two bytes per sample; changing
     * this width breaks the conversion.
     */
    private static final int BITS_PER_SAMPLE  = 16;

    /**
     * Maximum number of 20 ms chunks buffered between drains.
     * Older chunks are discarded so latency stays bounded.
     */
    private static final int MAX_BUFFER_CHUNKS = 50;

    // ── State ─────────────────────────────────────────────────────────────────

    private TargetDataLine  line;
    private Thread          captureThread;
    /**
     * Volatile because stop() clears it on the caller thread while captureLoop polls it on the
     * capture thread.
     */
    private volatile boolean running;

    /** Non-empty to request a specific mixer by name. */
    private volatile String targetMixer = "";

    /**
     * Ring buffer holding Float32 PCM chunks produced by the capture
     * thread and consumed by {@link #drainPcmBuffer()}.
     */
    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();

    // ── AudioCapture impl ─────────────────────────────────────────────────────

    @Override
    public void start() {
        // A second start() tears down the old line and thread first, so at most one capture thread
        // ever feeds the queue.
        if (running) stop();

        try {
            // Signed, little-endian PCM16 at 48 kHz stereo, the layout int16ToFloat32 expects to
            // read.
            AudioFormat format = new AudioFormat(
                    SAMPLE_RATE, BITS_PER_SAMPLE, CHANNELS, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            if (!AudioSystem.isLineSupported(info)) {
                DorlaLixClient.LOGGER.error("Audio line not supported: {}", format);
                return;
            }

            // The line is opened on the mixer chosen by openLine, which falls back to the system
            // default when the named mixer is absent.
            line = (TargetDataLine) openLine(info);
            line.open(format);
            line.start();

            // Set only after the line is started, so the capture loop never runs against a line
            // that is not open.
            running = true;
            captureThread = new Thread(this::captureLoop, "DorlaLix-AudioCapture");
            // Daemon thread, so an unstopped capture does not keep the JVM alive on exit.
            captureThread.setDaemon(true);
            captureThread.start();

            DorlaLixClient.LOGGER.info("Audio capture started (javax.sound, {}Hz, {}ch, mic)",
                    SAMPLE_RATE, CHANNELS);
        } catch (LineUnavailableException e) {
            DorlaLixClient.LOGGER.error("Failed to open audio line", e);
            // If open() fails, running stays false and no thread is created, though line may still
            // reference the unopened line until the next stop().
            running = false;
        }
    }

    @Override
    public void start(String deviceId) {
        // Null is stored as the empty string, which openLine treats as "use the default mixer".
        targetMixer = deviceId == null ? "" : deviceId;
        start();
    }

    /**
     * Open the {@link TargetDataLine}: on the mixer named by {@link #targetMixer}
     * if one is set and supports the line, otherwise the system default.
     */
    private Line openLine(DataLine.Info info)
            throws LineUnavailableException {
        if (targetMixer != null && !targetMixer.isEmpty()) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                // Matching is by exact mixer name; the first mixer with that name that supports
                // the line wins.
                if (mi.getName().equals(targetMixer)) {
                    Mixer mixer = AudioSystem.getMixer(mi);
                    if (mixer.isLineSupported(info)) {
                        return mixer.getLine(info);
                    }
                }
            }
            // Reached both when no mixer has the name and when a matching mixer cannot supply the
            // format.
            DorlaLixClient.LOGGER.warn("[Mic] mixer '{}' not found — using default", targetMixer);
        }
        return AudioSystem.getLine(info);
    }

    @Override
    public MicDevice[] enumerateMicDevices() {
        AudioFormat format = new AudioFormat(SAMPLE_RATE, BITS_PER_SAMPLE, CHANNELS, true, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        List<MicDevice> out = new ArrayList<>();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                if (AudioSystem.getMixer(mi).isLineSupported(info)) {
                    // The id is the mixer name, the same string openLine matches on; the index is
                    // the position in this filtered list, not in getMixerInfo().
                    out.add(new MicDevice(out.size(), mi.getName(), mi.getName()));
                }
            } catch (Throwable ignored) {
                // skip mixers we can't inspect
            }
        }
        return out.toArray(new MicDevice[0]);
    }

    @Override
    public void stop() {
        // Cleared first so the capture loop exits after its current read returns.
        running = false;
        if (captureThread != null) {
            try {
                // Waits at most 3 s; a read blocked on the line may outlast this, and the line is
                // closed afterwards regardless.
                captureThread.join(3000);
            } catch (InterruptedException ignored) {}
            captureThread = null;
        }
        if (line != null) {
            line.stop();
            line.close();
            line = null;
        }
        // Leftover chunks are dropped so a later start() does not deliver audio from the previous
        // session.
        synchronized (pcmRingBuffer) {
            pcmRingBuffer.clear();
        }
        DorlaLixClient.LOGGER.info("Audio capture stopped");
    }

    /**
     * Returns all buffered PCM chunks as a single concatenated byte array and
     * clears the internal queue, or {@code null} if nothing is buffered.
     */
    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            if (pcmRingBuffer.isEmpty()) return null;
            // Compute total size first to avoid repeated array copies
            int totalSize = 0;
            // Chunks may differ in length because a short read yields a shorter chunk.
            for (byte[] chunk : pcmRingBuffer) totalSize += chunk.length;
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : pcmRingBuffer) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            pcmRingBuffer.clear();
            return result;
        }
    }

    @Override public int     getSampleRate()        { return SAMPLE_RATE; }
    @Override public int     getChannels()           { return CHANNELS;    }
    @Override public boolean isRunning()             { return running;     }
    @Override public boolean supportsDesktopLoopback() { return false;     }

    // ── Capture thread ────────────────────────────────────────────────────────

    /**
     * Reads from {@link #line} in a loop, converts each 20 ms buffer from
     * signed-PCM16 to native-order Float32, and appends it to {@link #pcmRingBuffer}.
     *
     * <p>The buffer is capped at {@value #MAX_BUFFER_CHUNKS} chunks; the oldest
     * chunk is discarded on overflow so that a slow consumer cannot cause unbounded
     * memory growth.
     */
    private void captureLoop() {
        // 20 ms at 48 kHz stereo PCM16 = 48000 * 2ch * 2bytes * 0.020 = 3840 bytes
        byte[] buffer = new byte[3840];

        while (running) {
            int read = line.read(buffer, 0, buffer.length);
            // A zero or negative read adds nothing to the queue and the loop polls again.
            if (read <= 0) continue;

            byte[] floatPcm = int16ToFloat32(buffer, read);

            synchronized (pcmRingBuffer) {
                // At 50 chunks of 20 ms, about 1 s of audio is kept; beyond that the oldest chunk
                // is dropped first.
                if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                    pcmRingBuffer.pollFirst(); // drop oldest to stay bounded
                }
                pcmRingBuffer.addLast(floatPcm);
            }
        }
    }

    /**
     * Converts a little-endian signed-PCM16 byte array to a native-order
     * Float32 byte array, both interleaved.
     *
     * @param int16Data source byte array (PCM16 LE)
     * @param length    number of valid bytes in {@code int16Data}
     * @return new byte array with the same number of samples at 4 bytes each
     */
    private static byte[] int16ToFloat32(byte[] int16Data, int length) {
        // An odd trailing byte is ignored; for example 3840 bytes gives 1920 samples and 7680
        // output bytes.
        int samples = length / 2;          // each sample = 2 bytes (16-bit)
        byte[] float32 = new byte[samples * 4];

        // Read with byte order of the source data
        ByteBuffer in = ByteBuffer.wrap(int16Data, 0, length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Write with native byte order
        ByteBuffer out = ByteBuffer.wrap(float32)
                .order(ByteOrder.nativeOrder());

        final float SCALE = 32768.0f;
        for (int i = 0; i < samples; i++) {
            short s = in.getShort();
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997.
            float f = s / SCALE;
            // Clamp to [-1, 1]
            f = Math.max(-1.0f, Math.min(1.0f, f));
            out.putFloat(f);
        }
        return float32;
    }
}
