// Stand-in for SpongePowered Mixin's @Mixin (org.spongepowered.asm.mixin.Mixin) in the stand-in host, not the real thing.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The target classes of a mixin; read reflectively by the host (there is no transformer). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value();
}
