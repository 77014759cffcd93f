// Stand-in for Minecraft's VertexConsumerProvider (net.minecraft.class_4597) in the stand-in host, not the real thing.
package net.minecraft;

/** Hands out vertex consumers that draw nothing. */
public final class class_4597 {
    /** getBuffer(layer) */
    public class_4588 method_73477(class_1921 layer) {
        return new class_4588();
    }
}
