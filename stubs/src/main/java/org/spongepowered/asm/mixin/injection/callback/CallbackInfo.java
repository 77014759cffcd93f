// Stand-in for SpongePowered Mixin's CallbackInfo (org.spongepowered.asm.mixin.injection.callback.CallbackInfo) in the stand-in host, not the real thing.
package org.spongepowered.asm.mixin.injection.callback;

/** Passed to every injection handler; the mod's handlers only receive it. */
public class CallbackInfo {
}
