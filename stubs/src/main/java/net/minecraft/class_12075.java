// Stand-in for Minecraft's CameraRenderState (net.minecraft.class_12075) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_12075 {
}
