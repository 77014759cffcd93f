// Stand-in for Minecraft's WriteView (net.minecraft.class_11372) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Map;

/** Writes into the given map, which a class_11368 can read back. */
public final class class_11372 {
    private final Map<String, Object> values;

    public class_11372(Map<String, Object> values) {
        this.values = values;
    }

    /** putString */
    public void method_71469(String key, String value) { values.put(key, value); }

    /** putInt */
    public void method_71465(String key, int value) { values.put(key, value); }

    /** putFloat */
    public void method_71464(String key, float value) { values.put(key, value); }

    /** putBoolean */
    public void method_71472(String key, boolean value) { values.put(key, value); }
}
