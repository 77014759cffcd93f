// Stand-in for Fabric API's ServerTickEvents (net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<Consumer<MinecraftServer>> END_SERVER_TICK = new Event<>();

    private ServerTickEvents() {}
}
