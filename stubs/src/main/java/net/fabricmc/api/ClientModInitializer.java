// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api.ClientModInitializer) in the stand-in host, not the real thing.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
