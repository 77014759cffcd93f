// Stand-in for SpongePowered Mixin's @At (org.spongepowered.asm.mixin.injection.At) in the stand-in host, not the real thing.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where an injection runs: "HEAD" or "TAIL" are the points the host fires. */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
