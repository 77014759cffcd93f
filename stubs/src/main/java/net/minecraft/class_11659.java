// Stand-in for Minecraft's OrderedRenderCommandQueue (net.minecraft.class_11659) in the stand-in host, not the real thing.
package net.minecraft;

/** Takes draw commands and draws nothing. */
public final class class_11659 {
    /** submitCustom(matrices, layer, custom): nothing is drawn, so the custom drawing is not run. */
    public void method_73483(class_4587 matrices, class_1921 layer, class_11660 custom) {
    }

    /** Stand-in for OrderedRenderCommandQueue.Custom (net.minecraft.class_11659.class_11660): draws with a vertex consumer. */
    public interface class_11660 {
        void render(class_4587.class_4665 entry, class_4588 consumer);
    }
}
