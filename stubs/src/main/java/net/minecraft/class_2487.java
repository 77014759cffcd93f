// Stand-in for Minecraft's NbtCompound (net.minecraft.class_2487) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public class_2487() {}

    /** putString */
    public void method_10582(String key, String value) { values.put(key, value); }

    /** putInt */
    public void method_10569(String key, int value) { values.put(key, value); }

    /** putFloat */
    public void method_10548(String key, float value) { values.put(key, value); }

    /** Host side: the values put so far, in order (a class_11368 can read them). */
    public Map<String, Object> values() {
        return Map.copyOf(values);
    }

    /** putBoolean */
    public void method_10556(String key, boolean value) { values.put(key, value); }
}
