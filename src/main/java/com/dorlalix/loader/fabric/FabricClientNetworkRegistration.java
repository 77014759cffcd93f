/*
 * Binds each server-to-client payload type to its handler in DorlaLixClientNetworking through
 * Fabric's global client receivers. The seven types match the playS2C registrations in
 * FabricNetworkRegistration, which supply the codecs these payloads are decoded with before a
 * receiver sees them.
 */
package com.dorlalix.loader.fabric;

import com.dorlalix.client.network.DorlaLixClientNetworking;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;
import com.dorlalix.network.payloads.VoiceConnectS2C;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class FabricClientNetworkRegistration {
    private FabricClientNetworkRegistration() {
    }

    /**
     * Each lambda drops Fabric's context and passes only the payload, so these handlers get no
     * player or client reference from this wiring.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(HandshakeResponseS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleHandshakeResponse(payload));
        ClientPlayNetworking.registerGlobalReceiver(TokenResponseS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleTokenResponse(payload));
        ClientPlayNetworking.registerGlobalReceiver(ViewersS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleViewers(payload));
        ClientPlayNetworking.registerGlobalReceiver(VisibilityS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleVisibility(payload));
        ClientPlayNetworking.registerGlobalReceiver(LicenseStatusS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleLicenseStatus(payload));
        ClientPlayNetworking.registerGlobalReceiver(ShareResponseS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleShareResponse(payload));
        // VoiceConnectS2C goes to handleVoiceConnectResponse, the one handler here whose name does
        // not follow its payload's name.
        ClientPlayNetworking.registerGlobalReceiver(VoiceConnectS2C.TYPE, (payload, context) -> DorlaLixClientNetworking.handleVoiceConnectResponse(payload));
    }
}
