// Stand-in for Minecraft's RenderTickCounter (net.minecraft.class_9779) in the stand-in host, not the real thing.
package net.minecraft;

/** How far into the tick a frame is; the mod only passes it on. */
public interface class_9779 {
}
