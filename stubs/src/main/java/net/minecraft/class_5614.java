// Stand-in for Minecraft's BlockEntityRendererFactory (net.minecraft.class_5614) in the stand-in host, not the real thing.
package net.minecraft;

/** Makes a block entity renderer. */
public interface class_5614<T extends class_2586, S extends class_11954> {
    class_827<T, S> create(class_5615 context);

    /** Stand-in for BlockEntityRendererFactory.Context (net.minecraft.class_5614.class_5615). */
    final class class_5615 {
    }
}
