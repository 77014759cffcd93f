// Stand-in for Minecraft's Text (net.minecraft.class_2561) in the stand-in host, not the real thing.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A literal, or a translation key with arguments. getString() of a key looks it up in the mod's
 * assets/dorlalix/lang/en_us.json on the classpath and falls back to the key. Appended texts
 * follow it; styles and formatting are not kept (the host prints plain text).
 */
public final class class_2561 {
    private static Map<String, String> lang;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** Text.literal(text) */
    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, null);
    }

    /** Text.translatable(key) */
    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    /** Text.translatable(key, args) */
    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args.clone());
    }

    /** Text.empty() */
    public static class_2561 method_43473() {
        return method_43470("");
    }

    /** append(text) */
    public class_2561 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** formatted(formatting) */
    public class_2561 method_27692(class_124 formatting) {
        return this;
    }

    /** setStyle(style) */
    public class_2561 method_27696(class_2583 style) {
        return this;
    }

    /** styled(change) */
    public class_2561 method_27694(UnaryOperator<class_2583> change) {
        return this;
    }

    /** copy() */
    public class_2561 method_27661() {
        class_2561 copy = new class_2561(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(own());
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String own() {
        if (key == null) {
            return literal;
        }
        String pattern = lang().getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof class_2561 t ? t.getString() : String.valueOf(args[i]);
        }
        try {
            // Any String.format conversion works here. Minecraft fills only %s, %n$s and %%, and
            // shows the raw pattern for any other conversion.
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
