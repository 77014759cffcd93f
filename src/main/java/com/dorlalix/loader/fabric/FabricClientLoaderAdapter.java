/*
 * Fabric client adapter that hands outgoing payloads to Fabric's client networking.
 */
package com.dorlalix.loader.fabric;

import com.dorlalix.loader.DorlaLixClientLoaderAdapter;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_8710;

/**
 * Fabric client implementation, chosen through ServiceLoader as
 * DorlaLixClientLoaderAdapter.INSTANCE.
 */
public final class FabricClientLoaderAdapter implements DorlaLixClientLoaderAdapter {
    @Override
    public void sendToServer(class_8710 payload) {
        // The payload's type must be among the client-to-server types that
        // FabricNetworkRegistration registers with its codec.
        ClientPlayNetworking.send(payload);
    }
}
