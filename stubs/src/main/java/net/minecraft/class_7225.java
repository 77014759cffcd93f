// Stand-in for Minecraft's RegistryWrapper (net.minecraft.class_7225) in the stand-in host, not the real thing.
package net.minecraft;

public interface class_7225 {
    /** Stand-in for RegistryWrapper.WrapperLookup (net.minecraft.class_7225.class_7874). */
    interface class_7874 {
    }
}
