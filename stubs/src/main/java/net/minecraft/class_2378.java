// Stand-in for Minecraft's Registry (net.minecraft.class_2378) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps its entries by id; registering an id twice fails, as in the game. */
public final class class_2378<T> {
    private final String name;
    private final Map<class_2960, T> entries = new LinkedHashMap<>();

    class_2378(String name) {
        this.name = name;
    }

    /** Registry.register(registry, key, entry). */
    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        return registry.add(key.id(), entry);
    }

    /** Registry.register(registry, id, entry). */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        return registry.add(id, entry);
    }

    private <E extends T> E add(class_2960 id, E entry) {
        if (entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate entry " + id + " in registry " + name);
        }
        return entry;
    }
}
