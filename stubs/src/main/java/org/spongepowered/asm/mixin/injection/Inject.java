// Stand-in for SpongePowered Mixin's @Inject (org.spongepowered.asm.mixin.injection.Inject) in the stand-in host, not the real thing.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A handler method: the target methods (name plus descriptor) and where in them it runs. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method();

    At[] at();
}
