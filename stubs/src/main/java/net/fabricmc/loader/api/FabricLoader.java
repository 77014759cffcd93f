// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api.FabricLoader) in the stand-in host, not the real thing.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods by id (the host adds them), and ./config under the working directory. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Host side: a mod (or the game) is loaded with this id and version. */
    public void addMod(String id, String version) {
        mods.put(id, new ModContainer(version));
    }
}
