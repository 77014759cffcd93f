// Stand-in for Minecraft's Text (net.minecraft.class_2561) in the stand-in host, not the real thing.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/**
 * A literal, or a translation key with arguments. getString() of a key looks it up in the mod's
 * assets/dorlalix/lang/en_us.json on the classpath and falls back to the key. (The translatable
 * factories come with the client files that call them.)
 */
public final class class_2561 {
    private static Map<String, String> lang;

    private final String literal;
    private final String key;
    private final Object[] args;

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** Text.literal(text) */
    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, null);
    }

    public String getString() {
        if (key == null) {
            return literal;
        }
        String pattern = lang().getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof class_2561 t ? t.getString() : String.valueOf(args[i]);
        }
        try {
            return shown.length == 0 ? pattern : String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    private static synchronized Map<String, String> lang() {
        if (lang == null) {
            lang = new HashMap<>();
            try (InputStream in = class_2561.class.getResourceAsStream("/assets/dorlalix/lang/en_us.json")) {
                if (in != null) {
                    JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    obj.entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception e) {
                // No readable language file: keys show as themselves.
            }
        }
        return lang;
    }
}
