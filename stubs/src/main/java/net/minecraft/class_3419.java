// Stand-in for Minecraft's SoundCategory (net.minecraft.class_3419) in the stand-in host, not the real thing.
package net.minecraft;

/**
 * Only MASTER exists here; the real enum has more categories.
 */
public enum class_3419 {
    /** MASTER */
    field_15250
}
