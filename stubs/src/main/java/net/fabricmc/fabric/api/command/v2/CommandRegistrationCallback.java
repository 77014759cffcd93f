// Stand-in for Fabric API's CommandRegistrationCallback (net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /** The mod uses only the dispatcher; the host passes null for the registry access and environment. */
    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
