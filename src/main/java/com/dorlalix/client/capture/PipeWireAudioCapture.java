/*
 * Captures Linux desktop audio by starting a native capture session and then running a daemon pump
 * thread. The thread repeatedly drains native PCM into a 64 KiB JNA buffer and queues a copy of
 * each read as a chunk in a bounded deque. Callers of drainPcmBuffer take everything queued so far
 * as one concatenated array. The pump only runs after the native start returns 0. stop clears the
 * running flag, joins the pump, stops the native session and then discards any queued data. The
 * deque is shared by the pump and caller threads, and every access to it synchronizes on it.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.util.ArrayDeque;

/**
 * Linux audio capture via the bundled {@code dorlalix_audio_*} native
 * library. Backend selection (PipeWire or PulseAudio) is done natively.
 */
public class PipeWireAudioCapture implements AudioCapture {

    /** Cap on the inbound PCM ring; the oldest chunk is dropped when full. */
    private static final int MAX_BUFFER_CHUNKS = 50;

    /**
     * Size of the native scratch buffer passed to each drain call, so no single queued chunk is
     * larger than 64 KiB.
     */
    private static final int DRAIN_BUFFER_BYTES = 64 * 1024;
    /**
     * Time the pump sleeps after a drain that yields no bytes, so an idle stream does not spin.
     */
    private static final int POLL_INTERVAL_MS   = 20;

    /**
     * Volatile so the pump thread sees stop() clear it on its next loop check.
     */
    private volatile boolean running;
    private Thread pumpThread;
    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();
    private volatile int sampleRate = 48000;
    private volatile int channels   = 2;
    private Memory drainBuffer;

    @Override
    public void start() {
        // Calling start while already running tears down the old session first, so two pumps never
        // feed the same deque.
        if (running) stop();

        if (!LinuxNativeLib.available()) {
            DorlaLixClient.LOGGER.warn(
                    "[LinuxAudio] cannot start — .so unavailable: {}",
                    LinuxNativeLib.loadError());
            return;
        }
        LinuxNativeLib lib = LinuxNativeLib.get();

        // Any nonzero result aborts start with running still false, so no pump thread is created.
        int rc = lib.dorlalix_audio_start(null);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[LinuxAudio] start returned {} — {}", rc, explainRc(rc));
            return;
        }
        sampleRate = lib.dorlalix_audio_get_sample_rate();
        channels   = lib.dorlalix_audio_get_channels();
        // Non-positive values from the native side fall back to 48000 Hz stereo.
        if (sampleRate <= 0) sampleRate = 48000;
        if (channels   <= 0) channels   = 2;

        // The buffer must exist before running is set and the pump starts, because pumpLoop uses
        // it on its first pass.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        running     = true;
        pumpThread  = new Thread(this::pumpLoop, "DorlaLix-PipeWireAudioPump");
        pumpThread.setDaemon(true);
        pumpThread.start();

        int backendCode = lib.dorlalix_audio_get_backend();
        String backendName = switch (backendCode) {
            case 1 -> "pipewire";
            case 2 -> "pulseaudio";
            default -> "unknown(" + backendCode + ")";
        };
        DorlaLixClient.LOGGER.info("[LinuxAudio] backend={} @{}Hz/{}ch (default sink monitor)",
                backendName, sampleRate, channels);
    }

    @Override
    public void stop() {
        running = false;

        if (pumpThread != null) {
            // Waits at most 3 s for the pump to notice running is false. The daemon flag keeps a
            // pump that never exits from holding up JVM exit.
            try { pumpThread.join(3000); } catch (InterruptedException ignored) {}
            pumpThread = null;
        }
        if (LinuxNativeLib.available()) {
            try { LinuxNativeLib.get().dorlalix_audio_stop(); }
            catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[LinuxAudio] stop threw: {}", t.getMessage());
            }
        }
        // Cleared under the same lock the pump appends under.
        synchronized (pcmRingBuffer) { pcmRingBuffer.clear(); }
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[LinuxAudio] capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            // Returns null rather than an empty array when nothing is queued.
            if (pcmRingBuffer.isEmpty()) return null;
            int totalSize = 0;
            // Two passes: sum the lengths, then copy in arrival order. For example, chunks of 3840
            // and 1920 bytes give one 5760-byte array.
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

    @Override public int     getSampleRate() { return sampleRate; }
    @Override public int     getChannels()   { return channels; }
    @Override public boolean isRunning()     { return running; }

    @Override
    public boolean supportsDesktopLoopback() { return true; }

    private void pumpLoop() {
        LinuxNativeLib lib = LinuxNativeLib.get();
        while (running) {
            int n = lib.dorlalix_audio_drain(drainBuffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                byte[] chunk = drainBuffer.getByteArray(0, n);
                synchronized (pcmRingBuffer) {
                    // When 50 chunks are already queued, the oldest is dropped before the append,
                    // so the deque never holds more than 50.
                    if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                        pcmRingBuffer.pollFirst();
                    }
                    pcmRingBuffer.addLast(chunk);
                }
            } else {
                // A non-positive drain result means sleep and retry. An interrupt restores the
                // flag and ends the loop.
                try { Thread.sleep(POLL_INTERVAL_MS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }
    }

    /**
     * Turns a native start code into log text. Codes that match no case print as "rc=N".
     */
    private static String explainRc(int rc) {
        return switch (rc) {
            case LinuxNativeLib.RC_UNAVAILABLE -> "libpipewire-0.3 not present on host";
            case LinuxNativeLib.RC_PERMISSION  -> "PipeWire denied capture (RT-kit / quantum policy?)";
            case LinuxNativeLib.RC_OTHER       -> "PipeWire setup failed (see native log for details)";
            default -> "rc=" + rc;
        };
    }
}
