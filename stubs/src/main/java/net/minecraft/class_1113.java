// Stand-in for Minecraft's SoundInstance (net.minecraft.class_1113) in the stand-in host, not the real thing.
package net.minecraft;

public interface class_1113 {
    /** Stand-in for SoundInstance.AttenuationType (net.minecraft.class_1113.class_1114). */
    enum class_1114 {
        /** NONE */
        field_5478
    }
}
