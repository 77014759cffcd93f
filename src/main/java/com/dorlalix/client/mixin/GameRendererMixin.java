package com.dorlalix.client.mixin;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.SelfViewOverlay;
import com.dorlalix.client.render.StreamIndicatorOverlay;
import com.dorlalix.client.voice.VoiceClientManager;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Polls decoded video frames into {@link DorlaLixMedia} before the HUD
 * renders, then draws the {@link StreamIndicatorOverlay} and
 * {@link SelfViewOverlay} after it.
 */
@Mixin(class_329.class)
abstract class GameRendererMixin {

    /**
     * Runs at HEAD so frames polled here are ready before anything in this HUD pass draws them.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V",
            at = @At("HEAD"))
    private void dorlalix$pollVideoFrames(
            class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        DorlaLixMedia.pollAndFlushVideo();
    }

    /**
     * Runs at TAIL so the overlays draw over the vanilla HUD.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V",
            at = @At("TAIL"))
    private void dorlalix$renderHudOverlays(
            class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        // Overlays render only while streaming, while any streamer is
        // visible, or while the mic is on.
        boolean micActive = VoiceClientManager.getMicState() != VoiceClientManager.MicState.OFF;
        // Any one of streaming, a visible streamer or a non-OFF mic is enough; all three false
        // skips both overlays.
        boolean visible = DorlaLixClientState.isStreaming()
                || DorlaLixClientState.getVisibleStreamerCount() != 0
                || micActive;
        if (!visible) return;
        // Indicator draws first, so the self view is layered above it.
        StreamIndicatorOverlay.render(graphics);
        SelfViewOverlay.render(graphics);
    }
}
