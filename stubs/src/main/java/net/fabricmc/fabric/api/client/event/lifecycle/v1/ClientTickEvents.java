// Stand-in for Fabric API's ClientTickEvents (net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
    /** Fired by class_310.method_1574 (the client tick) at its end. */
    public static final Event<Consumer<class_310>> END_CLIENT_TICK = new Event<>();

    private ClientTickEvents() {}
}
