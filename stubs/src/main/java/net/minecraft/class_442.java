// Stand-in for Minecraft's TitleScreen (net.minecraft.class_442) in the stand-in host, not the real thing.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    /** init(): the title screen has no widgets here; the mixin handlers naming it run around it. */
    @Override
    protected void method_25426() {
    }
}
