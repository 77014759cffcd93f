/*
 * Sets up the mod's play-phase networking on Fabric: it first declares each custom payload type
 * with its codec for its direction, then binds every client-to-server type to a handler in
 * DorlaLixNetworking that also receives the sending player. Twelve client-to-server and seven
 * server-to-client types are declared; all twelve client-to-server types get a server receiver,
 * while the server-to-client types are only declared here and are handled on the client by
 * FabricClientNetworkRegistration. register has to run before any of these payloads are sent or
 * received.
 */
package com.dorlalix.loader.fabric;

import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.SupportClickC2S;
import com.dorlalix.network.payloads.SupportCloseC2S;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class FabricNetworkRegistration {
    private FabricNetworkRegistration() {
    }

    public static void register() {
        // Types are registered before receivers because Fabric requires a payload type to be known
        // to its registry before a receiver can be attached to it.
        registerPayloads();
        registerServerReceivers();
    }

    /**
     * Each end of a connection encodes and decodes a payload with the codec registered here for
     * its type and direction, so a type left out of the matching list cannot travel in that
     * direction.
     */
    private static void registerPayloads() {
        PayloadTypeRegistry.playC2S().register(HandshakeC2S.TYPE, HandshakeC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestTokenC2S.TYPE, RequestTokenC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(StreamUpdateC2S.TYPE, StreamUpdateC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(DisplayAppearanceC2S.TYPE, DisplayAppearanceC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(DisplayStreamingC2S.TYPE, DisplayStreamingC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(DisplaySettingsC2S.TYPE, DisplaySettingsC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestShareC2S.TYPE, RequestShareC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RevokeShareC2S.TYPE, RevokeShareC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(VoiceConnectC2S.TYPE, VoiceConnectC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(SupportClickC2S.TYPE, SupportClickC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(SupportCloseC2S.TYPE, SupportCloseC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(TermsAcceptanceC2S.TYPE, TermsAcceptanceC2S.CODEC);

        // The server only sends these types, so they get codecs but no server receiver; their
        // handlers are bound on the client.
        PayloadTypeRegistry.playS2C().register(HandshakeResponseS2C.TYPE, HandshakeResponseS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(TokenResponseS2C.TYPE, TokenResponseS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(VisibilityS2C.TYPE, VisibilityS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ViewersS2C.TYPE, ViewersS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(LicenseStatusS2C.TYPE, LicenseStatusS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ShareResponseS2C.TYPE, ShareResponseS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(VoiceConnectS2C.TYPE, VoiceConnectS2C.CODEC);
    }

    /**
     * Each lambda passes context.player(), the server player whose connection delivered the
     * payload, so every handler knows who sent it. Adding a new client-to-server type needs an
     * entry both in registerPayloads and in this method, or it will have either no codec or no
     * handler.
     */
    private static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(HandshakeC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleHandshake(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(RequestTokenC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleRequestToken(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(StreamUpdateC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleStreamUpdate(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SupportClickC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleSupportClick(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SupportCloseC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleSupportClose(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(DisplayAppearanceC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleDisplayAppearance(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(DisplayStreamingC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleDisplayStreaming(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(DisplaySettingsC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleDisplaySettings(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(RequestShareC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleRequestShare(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(RevokeShareC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleRevokeShare(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(VoiceConnectC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleVoiceConnect(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TermsAcceptanceC2S.TYPE, (payload, context) -> DorlaLixNetworking.handleTermsAcceptance(payload, context.player()));
    }
}
