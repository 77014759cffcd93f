package com.dorlalix.client.audio;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.LinuxNativeLib;
import com.dorlalix.client.capture.PlatformUtil;

import java.util.function.Supplier;

/**
 * Factory for the monitor playback sink. Callers use {@link #open} and never
 * reference a concrete sink.
 */
public final class AudioSinks {

    private AudioSinks() {}

    /**
     * Open the best available playback sink for this platform.
     *
     * <p>- Linux with the native playback library available: returns
     * {@link LinuxNativeAudioSink}.
     * - Any other platform, or a Linux host whose native playback open fails:
     * falls back to the provided {@code javaSoundFallback} supplier.</p>
     *
     * @param sampleRate          capture sample rate
     * @param channels            capture channel count
     * @param pacing              whether writes are paced against the native backlog
     * @param javaSoundFallback   supplies the JavaSound sink when the native path
     *                            is unavailable
     */
    public static AudioSink open(int sampleRate, int channels, boolean pacing,
                                 Supplier<AudioSink> javaSoundFallback) {
        // The OS check comes first so LinuxNativeLib is never probed on other platforms. Note the
        // fallback supplier is also used when the library itself is not loaded, not only when the
        // open fails.
        if ("linux".equals(PlatformUtil.getOsFamily()) && LinuxNativeLib.available()) {
            AudioSink nativeSink = LinuxNativeAudioSink.tryOpen(sampleRate, channels, pacing);
            if (nativeSink != null) return nativeSink;
            DorlaLixClient.LOGGER.info(
                    "[AudioSink] native Linux playback unavailable — falling back to Java Sound");
        }
        // The supplier is invoked lazily, so a JavaSound line is opened only when the native path
        // was not taken; any exception it throws reaches the caller.
        return javaSoundFallback.get();
    }
}
