/*
 * Hooks the tail of the title screen's init method, so the update toast check runs each time that
 * screen initializes, after the screen's own setup has finished.
 */
package com.dorlalix.client.mixin;

import com.dorlalix.client.update.UpdateToastNotifier;

import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires the DorlaLix update toast once the title screen has
 * initialized.
 */
@Mixin(class_442.class)
abstract class MixinTitleScreen {

    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void dorlalix$showUpdateToast(CallbackInfo ci) {
        UpdateToastNotifier.fireIfOutdated();
    }
}
