package com.dorlalix;

import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.loader.fabric.FabricBlockRegistry;
import com.dorlalix.loader.fabric.FabricNetworkRegistration;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_7706;

/**
 * Fabric entry point — registers the mod with Fabric's mod initializer,
 * delegates to {@link DorlaLix} for lifecycle logic, and registers
 * Fabric-specific network receivers for C2S packets.
 */
public class DorlaLixFabric implements ModInitializer {

    /**
     * One DorlaLix instance is created here and captured by every callback below, so all events
     * reach the same subsystems.
     */
    @Override
    public void onInitialize() {
        // Register DisplayBlock and DisplayBlockEntity before initializing DorlaLix.
        FabricBlockRegistry.register();

        DorlaLix dorlaLix = new DorlaLix();
        // init() runs before the network receivers and every event callback are registered, so its
        // subsystems exist when any of them fires.
        dorlaLix.init();

        // Register Fabric-specific C2S packet receivers
        FabricNetworkRegistration.register();

        // Lifecycle: server started
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            dorlaLix.onServerStarted(server);
        });

        // Lifecycle: server stopping
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            dorlaLix.onServerStopping(server);
        });

        // Tick: end of server tick
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Called once at the end of every server tick; the tick counter and its intervals
            // assume exactly one call per tick.
            dorlaLix.onServerTick(server);
        });

        // Player disconnect
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            dorlaLix.onPlayerDisconnect(handler.method_32311());
        });

        // Commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dorlaLix.onRegisterCommands(dispatcher);
        });

        // Add Display Block to creative tab
        ItemGroupEvents.modifyEntriesEvent(
                class_7706.field_40198).register(entries -> {
            entries.method_45421(DisplayBlockRegistration.DISPLAY_BLOCK_ITEM);
        });
    }
}
