// Stand-in for Minecraft's FeatureRendererContext (net.minecraft.class_3883) in the stand-in host, not the real thing.
package net.minecraft;

/** What a feature renderer is attached to (an entity renderer). */
public interface class_3883<S, M> {
}
