// Part of the stand-in host (not Fabric Loader): loads the mods named by fabric.mod.json on the classpath.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Reads every fabric.mod.json, adds the mods (and Minecraft) to FabricLoader, and makes entry points by class name. */
public final class Loader {
    public static final String MINECRAFT_VERSION = "1.21.9";

    private final List<JsonObject> mods = new ArrayList<>();

    public Loader() throws Exception {
        FabricLoader.getInstance().addMod("minecraft", MINECRAFT_VERSION);
        Enumeration<URL> found = Loader.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            try (Reader in = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                mods.add(mod);
                FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            }
        }
        if (mods.isEmpty()) {
            throw new IllegalStateException("No fabric.mod.json on the classpath");
        }
    }

    /** The mixin config resource names the mods list in their "mixins" arrays, in order. */
    public List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // Unlike Fabric Loader, the object form's "environment" is ignored, so every
                // config is listed.
                out.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        return out;
    }

    /** New instances of the entry points of this kind ("main", "client"), in the order the mods list them. */
    public <T> List<T> entrypoints(String kind, Class<T> type) throws ReflectiveOperationException {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                // Unlike Fabric, "Class::member" values and the "adapter" key are not handled
                // here.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                out.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            }
        }
        return out;
    }
}
