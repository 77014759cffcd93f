package com.dorlalix.client.capture;

/**
 * A playable audio output device discovered on the system.
 * @param index positional index from {@link SpeakerDevices#enumerate()}
 * @param name human-readable name for UI choices
 * @param mixerId raw {@code Mixer.Info} name used for lookup
 */
public record SpeakerDevice(int index, String name, String mixerId) {}
