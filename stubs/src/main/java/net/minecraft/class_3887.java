// Stand-in for Minecraft's FeatureRenderer (net.minecraft.class_3887) in the stand-in host, not the real thing.
package net.minecraft;

/** An extra layer drawn with an entity. */
public abstract class class_3887<S, M> {
    /** The renderer the feature belongs to; the stand-in draws nothing, so it is not kept. */
    public class_3887(class_3883<S, M> context) {
    }

    /** render(matrices, queue, light, state, limbAngle, limbDistance) */
    public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance);
}
