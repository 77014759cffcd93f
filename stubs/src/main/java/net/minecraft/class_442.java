// Stand-in for Minecraft's TitleScreen (net.minecraft.class_442) in the stand-in host, not the real thing.
package net.minecraft;

import standin.Mixins;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    /** init(): the title screen has no widgets here; the mixin handlers naming it run around it. */
    @Override
    protected void method_25426() {
        Mixins.fire(class_442.class, "method_25426", Mixins.HEAD);
        Mixins.fire(class_442.class, "method_25426", Mixins.TAIL);
    }

    /** shouldCloseOnEsc(): Escape does not close the title screen. */
    @Override
    public boolean method_25422() {
        return false;
    }
}
