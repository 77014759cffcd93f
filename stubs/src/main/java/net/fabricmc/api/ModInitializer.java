// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api.ModInitializer) in the stand-in host, not the real thing.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
