/*
 * Captures Linux microphone audio with the same pump design as desktop capture. start opens a
 * native mic session for the chosen source, a daemon thread drains PCM into a bounded deque, and
 * drainPcmBuffer returns the queued bytes joined into one array. start(String) stores the source
 * ID that start() later passes to the native side; an empty ID is sent as null.
 * enumerateMicDevices asks the native library for a device count, then reads each device's ID and
 * name into fixed 256-byte buffers and decodes them as NUL-terminated strings. Every access to the
 * deque, which the pump and callers share, synchronizes on it.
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
 * Linux microphone capture via the bundled {@code dorlalix_mic_*} native
 * library. Backend selection (PipeWire or PulseAudio) is done natively.
 *
 * <p>Selectable input sources are enumerated by the native side so the
 * config screen can show a dropdown. Loopback of the default sink is not
 * available on the mic capture path — {@link #supportsDesktopLoopback}
 * always returns false; desktop audio is captured by
 * {@link PipeWireAudioCapture}.
 */
public class PipeWireMicCapture implements AudioCapture {

    /**
     * Upper bound on queued chunks. At 50, the oldest chunk is dropped on each new append.
     */
    private static final int MAX_BUFFER_CHUNKS = 50;
    /**
     * Each drain reads at most 64 KiB into native memory. An empty drain makes the pump sleep 20
     * ms before trying again.
     */
    private static final int DRAIN_BUFFER_BYTES = 64 * 1024;
    private static final int POLL_INTERVAL_MS   = 20;

    private volatile boolean running;
    private Thread pumpThread;
    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();
    private volatile int sampleRate = 48000;
    /**
     * Defaults to mono, unlike desktop capture. It is also the fallback when the native side
     * reports a non-positive count.
     */
    private volatile int channels   = 1;
    /**
     * Kept across restarts, so a plain start() reuses the last source set through start(String).
     */
    private volatile String targetSource = "";
    private Memory drainBuffer;

    /** Set the target mic source ID, then start. Empty = default input. */
    @Override
    public void start(String deviceId) {
        // Null is stored as the empty string, which later selects the default input.
        this.targetSource = deviceId == null ? "" : deviceId;
        start();
    }

    @Override
    public void start() {
        // Restarting while running stops the old session first.
        if (running) stop();

        if (!LinuxNativeLib.available()) {
            DorlaLixClient.LOGGER.warn(
                    "[LinuxMic] cannot start — .so unavailable: {}",
                    LinuxNativeLib.loadError());
            return;
        }
        LinuxNativeLib lib = LinuxNativeLib.get();

        // An empty source ID is sent as null. A nonzero result leaves running false and starts no
        // pump.
        int rc = lib.dorlalix_mic_start(
                targetSource == null || targetSource.isEmpty() ? null : targetSource);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[LinuxMic] start returned {} — {}", rc, explainRc(rc));
            return;
        }
        sampleRate = lib.dorlalix_mic_get_sample_rate();
        channels   = lib.dorlalix_mic_get_channels();
        if (sampleRate <= 0) sampleRate = 48000;
        if (channels   <= 0) channels   = 1;

        // The buffer is allocated before running is set, because the pump reads it right away.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        running     = true;
        pumpThread  = new Thread(this::pumpLoop, "DorlaLix-PipeWireMicPump");
        pumpThread.setDaemon(true);
        pumpThread.start();

        int backend = lib.dorlalix_mic_get_backend();
        // Backend code 1 means PipeWire and 2 means Pulse. Any other value is logged raw.
        String backendName = backend == 1 ? "pipewire"
                : backend == 2 ? "pulse"
                : "unknown(" + backend + ")";
        DorlaLixClient.LOGGER.info("[LinuxMic] backend={} @{}Hz/{}ch (default input source)",
                backendName, sampleRate, channels);
    }

    @Override
    public void stop() {
        running = false;
        if (pumpThread != null) {
            // Bounded 3 s wait for the pump to exit. The thread is a daemon, so it cannot block
            // JVM exit.
            try { pumpThread.join(3000); } catch (InterruptedException ignored) {}
            pumpThread = null;
        }
        if (LinuxNativeLib.available()) {
            try { LinuxNativeLib.get().dorlalix_mic_stop(); }
            catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[LinuxMic] stop threw: {}", t.getMessage());
            }
        }
        synchronized (pcmRingBuffer) { pcmRingBuffer.clear(); }
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[LinuxMic] capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            // Returns null, not an empty array, when nothing is queued.
            if (pcmRingBuffer.isEmpty()) return null;
            int totalSize = 0;
            // Chunks are concatenated in arrival order, so 960 bytes followed by 480 bytes yields
            // one 1440-byte array.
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
    public MicDevice[] enumerateMicDevices() {
        if (!LinuxNativeLib.available()) return new MicDevice[0];
        LinuxNativeLib lib = LinuxNativeLib.get();
        int count = lib.dorlalix_mic_get_device_count();
        // A zero or negative count gives an empty array, the same result as when the library is
        // unavailable.
        if (count <= 0) return new MicDevice[0];

        // Both buffers are reused for every index and zero-filled first, so a short string never
        // picks up bytes left over from the previous device.
        byte[] idBuf = new byte[256];
        byte[] nameBuf = new byte[256];
        List<MicDevice> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Arrays.fill(idBuf, (byte) 0);
            Arrays.fill(nameBuf, (byte) 0);
            // A nonzero result skips that index without stopping enumeration.
            if (lib.dorlalix_mic_get_device_info(i, idBuf, idBuf.length,
                    nameBuf, nameBuf.length) != 0) continue;
            String id   = cstr(idBuf);
            String name = cstr(nameBuf);
            // A device with no name is shown under its ID. A device with no ID is dropped
            // entirely.
            if (name.isEmpty()) name = id;
            if (id.isEmpty()) continue;
            // The index is the position in the returned list, not the native index. If native
            // index 1 is skipped, the device at native index 2 gets index 1.
            out.add(new MicDevice(out.size(), name, id));
        }
        return out.toArray(new MicDevice[0]);
    }

    /** Decodes a NUL-terminated UTF-8 buffer. */
    private static String cstr(byte[] b) {
        // Scans to the first NUL or to the buffer end, so a full 256-byte buffer with no NUL
        // decodes all 256 bytes.
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    @Override
    public boolean supportsDesktopLoopback() { return false; }

    private void pumpLoop() {
        LinuxNativeLib lib = LinuxNativeLib.get();
        while (running) {
            int n = lib.dorlalix_mic_drain(drainBuffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                byte[] chunk = drainBuffer.getByteArray(0, n);
                synchronized (pcmRingBuffer) {
                    // Drops the oldest chunk once 50 are queued, keeping memory bounded when no
                    // caller drains.
                    if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                        pcmRingBuffer.pollFirst();
                    }
                    pcmRingBuffer.addLast(chunk);
                }
            } else {
                // An interrupt during the idle sleep restores the flag and ends the pump.
                try { Thread.sleep(POLL_INTERVAL_MS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }
    }

    /**
     * Maps native start codes to log text. Unknown codes print as "rc=N".
     */
    private static String explainRc(int rc) {
        return switch (rc) {
            case LinuxNativeLib.RC_UNAVAILABLE -> "libpipewire-0.3 / libpulse not present on host";
            case LinuxNativeLib.RC_PERMISSION  -> "PipeWire/Pulse denied capture";
            case LinuxNativeLib.RC_OTHER       -> "Mic setup failed (see native log for details)";
            default -> "rc=" + rc;
        };
    }
}
