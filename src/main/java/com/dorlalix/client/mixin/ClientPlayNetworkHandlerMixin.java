/*
 * Runs after the client finishes handling the join-game packet, so each join starts from cleared
 * client and update state and then announces the mod and protocol version to the server. It sends
 * the handshake first and then records the pending state with the tick read at the start.
 */
package com.dorlalix.client.mixin;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.HandshakeC2S;

import net.minecraft.class_2678;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Resets the client state and sends the DorlaLix HandshakeC2S once
 * the game join packet has been handled.
 */
@Mixin(class_634.class)
abstract class ClientPlayNetworkHandlerMixin {

    @Inject(method = "method_11120(Lnet/minecraft/class_2678;)V", at = @At("TAIL"))
    private void dorlalix$sendHandshakeOnJoin(class_2678 packet, CallbackInfo ci) {
        // Both resets come first, so values left from a previous connection cannot carry into this
        // join's handshake.
        DorlaLixClientState.reset();
        UpdateState.resetForNewJoin();

        class_310 mc = class_310.method_1551();
        // When field_1687 is null the recorded tick falls back to 0L instead of throwing.
        long currentTick = (mc.field_1687 != null) ? mc.field_1687.method_8510() : 0L;

        HandshakeC2S handshake = new HandshakeC2S(
                DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION);
        DorlaLixClient.LOGGER.info(
                "[Handshake] Sending to server — version: {}, protocol: {}",
                DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION);
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(handshake);

        // This runs only after sendToServer returns, so a send that throws leaves the state
        // unmarked.
        DorlaLixClientState.setHandshakeSent(currentTick);
        DorlaLixClient.LOGGER.info(
                "[Handshake] State set to PENDING, waiting for response (timeout: {}s)",
                5);
    }
}
