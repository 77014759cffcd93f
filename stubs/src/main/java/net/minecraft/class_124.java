// Stand-in for Minecraft's Formatting (net.minecraft.class_124) in the stand-in host, not the real thing.
package net.minecraft;

/** The text colours the mod names; the host prints text without formatting. */
public enum class_124 {
    field_1054,
    field_1061,
    field_1068,
    field_1075
}
