package com.dorlalix.client.mixin;

import com.dorlalix.client.livekit.DorlaLixMedia;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link DorlaLixMedia#tick()} at the tail of the client's
 * {@code method_1574} so queued texture work is processed on the client
 * thread.
 */
@Mixin(class_310.class)
abstract class MinecraftClientMixin {

    /**
     * TAIL keeps the texture work after the vanilla step in the same client-thread call.
     */
    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void dorlalix$processTextureUploads(CallbackInfo ci) {
        DorlaLixMedia.tick();
    }
}
