// Stand-in for Minecraft's BlockRenderType (net.minecraft.class_2464) in the stand-in host, not the real thing.
package net.minecraft;

public enum class_2464 {
    /** MODEL */
    field_11458
}
