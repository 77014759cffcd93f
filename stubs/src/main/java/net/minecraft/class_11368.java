// Stand-in for Minecraft's ReadView (net.minecraft.class_11368) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.Optional;

/** Reads a map of values; a missing key or one of another type counts as absent. */
public final class class_11368 {
    private final Map<String, Object> values;

    public class_11368(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    /** getOptionalString */
    public Optional<String> method_71441(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    /** getOptionalInt */
    public Optional<Integer> method_71439(String key) {
        return values.get(key) instanceof Integer i ? Optional.of(i) : Optional.empty();
    }

    /** getInt(key, fallback) */
    public int method_71424(String key, int fallback) {
        return method_71439(key).orElse(fallback);
    }

    /** getFloat(key, fallback) */
    public float method_71423(String key, float fallback) {
        return values.get(key) instanceof Float f ? f : fallback;
    }

    /** getBoolean(key, fallback) */
    public boolean method_71433(String key, boolean fallback) {
        return values.get(key) instanceof Boolean b ? b : fallback;
    }
}
