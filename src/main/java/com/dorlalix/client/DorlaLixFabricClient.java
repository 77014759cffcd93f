package com.dorlalix.client;

import com.dorlalix.client.render.StreamGlTexture;
import com.dorlalix.client.render.WebcamBillboardFeature;
import com.dorlalix.loader.fabric.FabricClientNetworkRegistration;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_3883;
import net.minecraft.class_591;

/**
 * Fabric client entry point for DorlaLix.
 * Sets up key bindings, block-right-click interaction, and tick events.
 */
public class DorlaLixFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Initialize core client systems
        DorlaLixClient.clientInit();

        // Register Fabric networking payloads and handlers in one place.
        FabricClientNetworkRegistration.register();

        // ---- Key bindings ----
        KeyBindingHelper.registerKeyBinding(DorlaLixKeyBindings.OPEN_MENU_KEY);
        KeyBindingHelper.registerKeyBinding(DorlaLixKeyBindings.TOGGLE_MIC_KEY);

        // ---- Block right-click interaction (for display setup) ----
        UseBlockCallback.EVENT
                .register((player, world, hand, hitResult) -> DisplayBlockSetup.handleRightClick(player, world, hand, hitResult));

        // ---- Client tick ----
        ClientTickEvents.END_CLIENT_TICK.register(DorlaLixClient::onClientTick);

        // ---- Disconnect handler ----
        // Resets client session state and drops cached GPU textures on the
        // client thread.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Session state is reset first so nothing keeps using stale streaming state while the
            // texture cache is cleared.
            DorlaLixClient.onClientDisconnect();
            // Clearing the cache is queued onto the client thread with execute, so GPU textures
            // are released on the thread that owns the GL context.
            client.execute(StreamGlTexture::clearCache);
        });

        // ---- Webcam billboard feature renderer ----
        // Attach a custom feature to player renderers so we can draw our own
        // camera billboards when real players are streaming.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (entityType, entityRenderer, registrationHelper, context) -> {
                    // Only renderers of this one type get the feature, so other living entities
                    // never draw a billboard.
                    if (entityRenderer instanceof class_1007) {
                        // The cast is unchecked; it relies on the instanceof test just above to
                        // match the expected renderer type.
                        @SuppressWarnings("unchecked")
                        var parent = (class_3883<class_10055, class_591>) entityRenderer;
                        registrationHelper.register(
                                new WebcamBillboardFeature(parent));
                    }
                });
    }
}
