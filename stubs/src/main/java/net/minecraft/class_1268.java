// Stand-in for Minecraft's Hand (net.minecraft.class_1268) in the stand-in host, not the real thing.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */
    field_5808
}
