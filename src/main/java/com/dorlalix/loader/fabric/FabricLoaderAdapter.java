package com.dorlalix.loader.fabric;

import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Fabric server implementation, chosen through ServiceLoader as DorlaLixLoaderAdapter.INSTANCE.
 */
public final class FabricLoaderAdapter implements DorlaLixLoaderAdapter {
    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public String getMinecraftVersion() {
        // Falls back to "unknown" when no "minecraft" mod container is found.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public void sendToPlayer(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public boolean canSendToPlayer(class_3222 player, class_8710.class_9154<?> type) {
        // Returns false for a player whose client has not declared it can receive this payload
        // type; check it before calling sendToPlayer.
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public String getLoaderName() {
        return "Fabric";
    }
}
