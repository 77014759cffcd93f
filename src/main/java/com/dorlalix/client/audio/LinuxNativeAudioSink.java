package com.dorlalix.client.audio;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.LinuxNativeLib;

/**
 * {@link AudioSink} backed by the native playback path. Uses the
 * {@code dorlalix_audio_play_*} symbols via {@link LinuxNativeLib}.
 *
 * <p>The native handle is held as a Java {@code int}; a negative value
 * returned from open is a native error code.</p>
 */
public final class LinuxNativeAudioSink implements AudioSink {

    /** Target backlog when pacing. */
    private static final int TARGET_MS = 120;
    /** Max wait for backpressure on a full block before dropping it. */
    private static final long MAX_BLOCK_MS = 250;

    private final LinuxNativeLib lib;
    private final int handle;
    private final boolean pacing;
    private final int targetBytes;
    private volatile boolean closed;

    private LinuxNativeAudioSink(LinuxNativeLib lib, int handle,
                                 boolean pacing, int targetBytes) {
        this.lib = lib;
        this.handle = handle;
        this.pacing = pacing;
        this.targetBytes = targetBytes;
    }

    /**
     * Open a native playback stream or return {@code null} if the native
     * library is unavailable or the open fails — the caller then falls back
     * to JavaSound.
     */
    public static LinuxNativeAudioSink tryOpen(int sampleRate, int channels, boolean pacing) {
        LinuxNativeLib lib = LinuxNativeLib.get();
        if (lib == null) return null;
        int handle = lib.dorlalix_audio_play_open(sampleRate, channels);
        if (handle < 0) {
            DorlaLixClient.LOGGER.info(
                    "[AudioSink] native playback open failed (rc={})", -handle);
            return null;
        }
        // 120 ms of 16-bit PCM.
        int targetBytes = sampleRate * channels * 2 / 1000 * TARGET_MS;
        // Floor keeps very low rates or mono streams from pacing on a tiny backlog.
        if (targetBytes < 2048) targetBytes = 2048;
        DorlaLixClient.LOGGER.info(
                "[AudioSink] native Linux playback open (handle={}, backend={}, pacing={})",
                handle, lib.dorlalix_audio_play_get_backend(), pacing);
        return new LinuxNativeAudioSink(lib, handle, pacing, targetBytes);
    }

    @Override
    public synchronized int available() {
        if (closed) return 0;
        if (!pacing) return Integer.MAX_VALUE;
        int pending = lib.dorlalix_audio_play_pending(handle);
        // A negative pending means the stream is in error; report nothing writable.
        if (pending < 0) return 0;
        int avail = targetBytes - pending;
        return avail > 0 ? avail : 0;
    }

    @Override
    public void write(byte[] pcm, int off, int len) {
        if (closed || len <= 0) return;
        byte[] buf;
        // Reuse the array only when it is passed whole, since the native write takes no offset.
        if (off == 0 && len == pcm.length) {
            buf = pcm;
        } else {
            buf = new byte[len];
            System.arraycopy(pcm, off, buf, 0, len);
        }
        if (pacing) {
            // Best-effort backpressure for a full block. A negative pending
            // (stream in error) drops the block; a bounded wait drops it too.
            long deadline = System.nanoTime() + MAX_BLOCK_MS * 1_000_000L;
            while (!closed) {
                int pending;
                // Checked and read under the lock so close cannot release the handle in between.
                synchronized (this) { pending = closed ? -1 : lib.dorlalix_audio_play_pending(handle); }
                if (pending < 0) return;
                // An empty queue always accepts the block, even one larger than targetBytes, so
                // oversized blocks are never dropped for size alone.
                if (pending == 0 || pending + len <= targetBytes) break;
                if (System.nanoTime() >= deadline) return;
                try { Thread.sleep(1); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Re-checked under the lock because close may race with the wait loop; writing after close
        // would use a released handle.
        synchronized (this) { if (!closed) lib.dorlalix_audio_play_write(handle, buf, len); }
    }

    @Override
    public void flush() {
        // Streaming sink — nothing to do here.
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        // The volatile flag is set before closing the handle so concurrent writers stop at their
        // next check; the lock keeps the handle open while a native call on it is running.
        closed = true;
        try { lib.dorlalix_audio_play_close(handle); } catch (Throwable ignored) {}
    }
}
