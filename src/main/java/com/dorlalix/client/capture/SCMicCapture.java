/*
 * Captures microphone input through the native library's mic functions and queues it as raw PCM
 * for a consumer. An optional device id picks the input; start() begins the native stream, reads
 * its format, and runs a daemon pump thread that fills a bounded deque. drainPcmBuffer() joins and
 * empties the deque, and stop() halts everything. enumerateMicDevices() lists inputs by reading id
 * and name strings from fixed byte buffers. The deque is shared with the pump thread and is
 * guarded by locking on itself.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link AudioCapture} backed by the native capture library's microphone
 * input.
 *
 * <p>Mirrors {@link SCAudioCapture} (same {@link #pumpLoop},
 * same ring-buffer pattern) but reads through the
 * native bridge's {@code dorlalix_mic_*} functions.</p>
 */
public class SCMicCapture implements AudioCapture {

    /**
     * When 50 chunks are queued, each new chunk evicts the oldest.
     */
    private static final int MAX_BUFFER_CHUNKS = 50;
    private static final int DRAIN_BUFFER_BYTES = 64 * 1024;
    private static final int POLL_INTERVAL_MS = 20;

    private volatile boolean running;
    private Thread pumpThread;
    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();
    private volatile int sampleRate = 48000;
    /**
     * Also the fallback when the native side reports a non-positive channel count.
     */
    private volatile int channels = 1;  // Default to mono
    /**
     * An empty string means the default device.
     */
    private volatile String targetDeviceId = "";

    private Memory drainBuffer;

    @Override
    public void start(String deviceId) {
        // Null becomes "", so later code only needs to test for empty.
        this.targetDeviceId = deviceId == null ? "" : deviceId;
        start();
    }

    @Override
    public void start() {
        // Stops any running capture first, so one pump thread at most reads the native buffer.
        if (running) stop();

        if (!SCCaptureLib.available()) {
            DorlaLixClient.LOGGER.warn("[SCMic] cannot start — dylib unavailable: {}",
                    SCCaptureLib.loadError());
            return;
        }

        // An empty id is passed as null, which selects the default device.
        int rc = SCCaptureLib.get().dorlalix_mic_start(
            targetDeviceId != null && !targetDeviceId.isEmpty() ? targetDeviceId : null);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[SCMic] start returned {} — likely Microphone permission denied", rc);
            return;
        }

        sampleRate = SCCaptureLib.get().dorlalix_mic_get_sample_rate();
        channels = SCCaptureLib.get().dorlalix_mic_get_channels();
        // Non-positive reported values fall back to 48000 Hz and mono.
        if (sampleRate <= 0) sampleRate = 48000;
        if (channels <= 0) channels = 1;

        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        // Set before the thread starts so pumpLoop's loop condition holds on entry.
        running = true;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-SCMicPump");
        pumpThread.setDaemon(true);
        pumpThread.start();
        DorlaLixClient.LOGGER.info("[SCMic] microphone capture started ({}Hz, {}ch)", sampleRate, channels);
    }

    @Override
    public void stop() {
        // The pump exits on its next check; the join waits at most 3000 ms.
        running = false;
        if (pumpThread != null) {
            try {
                pumpThread.join(3000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag so the interrupt is not lost.
                Thread.currentThread().interrupt();
            }
            pumpThread = null;
        }
        if (SCCaptureLib.available()) {
            try {
                SCCaptureLib.get().dorlalix_mic_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[SCMic] stop threw: {}", t.getMessage());
            }
        }
        // Drops unread samples so a restart begins empty.
        synchronized (pcmRingBuffer) {
            pcmRingBuffer.clear();
        }
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[SCMic] microphone capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            // Null, not an empty array, signals no data.
            if (pcmRingBuffer.isEmpty()) return null;
            int totalSize = 0;
            for (byte[] chunk : pcmRingBuffer) totalSize += chunk.length;
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : pcmRingBuffer) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            // Cleared inside the lock so no chunk is delivered twice or lost between copy and
            // clear.
            pcmRingBuffer.clear();
            return result;
        }
    }

    @Override
    public int getSampleRate() { return sampleRate; }

    @Override
    public int getChannels() { return channels; }

    @Override
    public boolean isRunning() { return running; }

    @Override
    public boolean supportsDesktopLoopback() { return false; }

    /**
     * Query microphone input devices through the native library.
     * Returns empty if the dylib is unavailable.
     */
    @Override
    public MicDevice[] enumerateMicDevices() {
        // An empty array rather than null when the library is missing or reports no devices.
        if (!SCCaptureLib.available()) return new MicDevice[0];
        var lib = SCCaptureLib.get();
        int count = lib.dorlalix_mic_get_device_count();
        if (count <= 0) return new MicDevice[0];

        // Fixed 256-byte buffers, reused for every device.
        byte[] idBuf = new byte[256];
        byte[] nameBuf = new byte[256];
        List<MicDevice> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Zeroed on each pass so cstr finds a terminator and no bytes from a longer earlier
            // entry remain.
            Arrays.fill(idBuf, (byte) 0);
            Arrays.fill(nameBuf, (byte) 0);
            int rc = lib.dorlalix_mic_get_device_info(i,
                    idBuf, idBuf.length, nameBuf, nameBuf.length);
            // A device whose info call fails is skipped.
            if (rc != 0) continue;
            String id = cstr(idBuf);
            String name = cstr(nameBuf);
            // A device without a name shows its id instead.
            if (name.isEmpty()) name = id;
            // Entries without an id are dropped, and indexes come from out.size() so they stay
            // contiguous. If device 1 fails, native device 2 gets index 1.
            if (!id.isEmpty()) {
                out.add(new MicDevice(out.size(), name, id));
            }
        }
        return out.toArray(new MicDevice[0]);
    }

    private static String cstr(byte[] b) {
        // Counts bytes up to the first zero or the end of the array, then decodes only those bytes
        // as UTF-8.
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private void pumpLoop() {
        while (running) {
            // Native side copies at most DRAIN_BUFFER_BYTES and returns the count; zero or less
            // means nothing is ready.
            int n = SCCaptureLib.get().dorlalix_mic_drain(drainBuffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                // Copied out because drainBuffer is reused on the next poll.
                byte[] chunk = drainBuffer.getByteArray(0, n);
                synchronized (pcmRingBuffer) {
                    if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                        pcmRingBuffer.pollFirst();
                    }
                    pcmRingBuffer.addLast(chunk);
                }
            } else {
                try {
                    // With nothing ready, waits one 20 ms poll cycle before asking again.
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
