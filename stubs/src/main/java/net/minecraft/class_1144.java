// Stand-in for Minecraft's SoundManager (net.minecraft.class_1144) in the stand-in host, not the real thing.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** No sound is heard; the manager only keeps which sound instances are playing. */
public final class class_1144 {
    private final Set<class_1113> playing = new CopyOnWriteArraySet<>();

    /** play(sound) */
    public void method_4873(class_1113 sound) {
        playing.add(sound);
    }

    /** stop(sound) */
    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    /** isPlaying(sound) */
    public boolean method_4877(class_1113 sound) {
        return playing.contains(sound);
    }

    /** get(id): the sound event's entry in its namespace's sounds.json on the classpath, or null. */
    public JsonElement method_4869(class_2960 id) {
        String[] parts = id.toString().split(":", 2);
        try (InputStream in = class_1144.class.getResourceAsStream("/assets/" + parts[0] + "/sounds.json")) {
            if (in == null) {
                return null;
            }
            JsonObject sounds = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return sounds.get(parts[1]);
        } catch (Exception e) {
            return null;
        }
    }
}
