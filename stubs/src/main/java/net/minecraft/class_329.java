// Stand-in for Minecraft's InGameHud (net.minecraft.class_329) in the stand-in host, not the real thing.
package net.minecraft;

import standin.Mixins;

public final class class_329 {
    /** render(context, tickCounter): the vanilla HUD draws nothing here; mixin handlers naming it run around it. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        Mixins.fire(class_329.class, "method_1753", Mixins.HEAD, context, tickCounter);
        Mixins.fire(class_329.class, "method_1753", Mixins.TAIL, context, tickCounter);
    }
}
