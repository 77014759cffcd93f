/*
 * Server-side loader abstraction resolved once through ServiceLoader into INSTANCE, giving the
 * config directory, game version, loader name, per-player payload sending and a check that takes a
 * player and payload type.
 */
package com.dorlalix.loader;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public interface DorlaLixLoaderAdapter {
    DorlaLixLoaderAdapter INSTANCE = ServiceLoader.load(DorlaLixLoaderAdapter.class)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No DorlaLixLoaderAdapter found"));

    Path getConfigDir();

    String getMinecraftVersion();

    void sendToPlayer(class_3222 player, class_8710 payload);

    boolean canSendToPlayer(class_3222 player, class_8710.class_9154<?> type);

    String getLoaderName();
}
