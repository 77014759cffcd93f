/*
 * Captures desktop (loopback) audio through the native capture library and hands it to a consumer
 * as raw PCM bytes. start() begins the native stream, reads its sample rate and channel count,
 * then launches a daemon pump thread that polls the native buffer and appends each chunk to a
 * bounded deque. drainPcmBuffer() joins and empties that deque, and stop() halts the thread and
 * the native stream. The deque is shared between the pump thread and callers and is guarded by
 * locking on itself.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.util.ArrayDeque;

/**
 * {@link AudioCapture} backed by the native capture library's system audio
 * output (desktop loopback).
 *
 * <p>A background polling thread drains the native buffer into a
 * Java-side ArrayDeque that the encoder drains via {@link #drainPcmBuffer}.
 * When nothing is available the thread sleeps for one 20ms poll cycle.</p>
 */
public class SCAudioCapture implements AudioCapture {

    /**
     * Cap on queued chunks. Once the cap is reached, each new chunk evicts the oldest, so a slow
     * consumer loses the earliest audio instead of growing memory. With 50 chunks queued, a 51st
     * drops the first.
     */
    private static final int MAX_BUFFER_CHUNKS = 50;
    /**
     * Size of the reused native scratch buffer and the most bytes one drain call may copy: 64 *
     * 1024 = 65536.
     */
    private static final int DRAIN_BUFFER_BYTES = 64 * 1024;
    private static final int POLL_INTERVAL_MS = 20;

    private volatile boolean running;
    private Thread pumpThread;
    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();
    private volatile int sampleRate = 48000;
    private volatile int channels = 2;

    private Memory drainBuffer;

    @Override
    public void start() {
        // Tears down any earlier pump thread and native stream first, so only one thread ever
        // reads the native buffer.
        if (running) stop();

        if (!SCCaptureLib.available()) {
            DorlaLixClient.LOGGER.warn("[SCAudio] cannot start — dylib unavailable: {}",
                    SCCaptureLib.loadError());
            return;
        }

        int rc = SCCaptureLib.get().dorlalix_audio_start();
        // Any nonzero code counts as failure; running stays false and no thread starts.
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[SCAudio] start returned {} — likely Screen Recording permission denied", rc);
            return;
        }

        sampleRate = SCCaptureLib.get().dorlalix_audio_get_sample_rate();
        channels = SCCaptureLib.get().dorlalix_audio_get_channels();
        // Non-positive values reported by the native side fall back to 48000 Hz and 2 channels.
        if (sampleRate <= 0) sampleRate = 48000;
        if (channels <= 0) channels = 2;

        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        // running must be true before the thread starts, or pumpLoop's first check would end it at
        // once.
        running = true;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-SCAudioPump");
        pumpThread.setDaemon(true);
        pumpThread.start();
        DorlaLixClient.LOGGER.info("[SCAudio] system audio capture started ({}Hz, {}ch)", sampleRate, channels);
    }

    @Override
    public void stop() {
        // Clearing the flag first lets pumpLoop leave on its next check; the join then waits at
        // most 3000 ms.
        running = false;
        if (pumpThread != null) {
            try {
                pumpThread.join(3000);
            } catch (InterruptedException ignored) {
            }
            pumpThread = null;
        }
        if (SCCaptureLib.available()) {
            try {
                SCCaptureLib.get().dorlalix_audio_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[SCAudio] stop threw: {}", t.getMessage());
            }
        }
        // Discards unread audio so a later start does not deliver stale samples.
        synchronized (pcmRingBuffer) {
            pcmRingBuffer.clear();
        }
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[SCAudio] system audio capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            // Returns null, not an empty array, when nothing is queued.
            if (pcmRingBuffer.isEmpty()) return null;
            // Concatenate all buffered chunks into a single buffer per drain.
            int totalSize = 0;
            for (byte[] chunk : pcmRingBuffer) totalSize += chunk.length;
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : pcmRingBuffer) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            // Emptied under the same lock as the copy, so chunks the pump adds afterwards go to
            // the next drain. Chunks of 3840 and 1920 bytes give one 5760-byte result.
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
    public boolean supportsDesktopLoopback() { return true; }

    private void pumpLoop() {
        while (running) {
            // Returns how many bytes were written into drainBuffer; zero or less means nothing was
            // ready.
            int n = SCCaptureLib.get().dorlalix_audio_drain(drainBuffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                // Copied into a Java array because drainBuffer is overwritten on the next
                // iteration.
                byte[] chunk = drainBuffer.getByteArray(0, n);
                synchronized (pcmRingBuffer) {
                    if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                        pcmRingBuffer.pollFirst();
                    }
                    pcmRingBuffer.addLast(chunk);
                }
            } else {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
