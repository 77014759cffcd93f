package com.dorlalix.client.capture;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** Enumeration helper for playable (speaker) devices exposing a {@link SourceDataLine}. */
public final class SpeakerDevices {

    private SpeakerDevices() {}

    /**
     * Enumerate all system {@link Mixer}s that support a playback line.
     *
     * @return non-null, possibly empty if none available.
     */
    public static SpeakerDevice[] enumerate() {
        // Playback devices are those whose mixer supports a SourceDataLine.
        Line.Info src =
            new Line.Info(SourceDataLine.class);
        List<SpeakerDevice> out = new ArrayList<>();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                if (AudioSystem.getMixer(mi).isLineSupported(src)) {
                    // The mixer name serves as both label and lookup key, so mixers sharing a name
                    // resolve to the first match.
                    out.add(new SpeakerDevice(out.size(), mi.getName(), mi.getName()));
                }
            } catch (Throwable ignored) {
            }
        }
        // A mixer that throws while probed is skipped; the result is never null.
        return out.toArray(new SpeakerDevice[0]);
    }

    /**
     * @return the {@link Mixer.Info} matching by raw name, or {@code null} if not found.
     */
    public static Mixer.Info findMixerInfo(String mixerId) {
        // Null or empty ids mean no selection and match nothing.
        if (mixerId == null || mixerId.isEmpty()) return null;
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (mi.getName().equals(mixerId)) return mi;
        }
        return null;
    }
}
