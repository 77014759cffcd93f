// Stand-in for Minecraft's StringIdentifiable (net.minecraft.class_3542) in the stand-in host, not the real thing.
package net.minecraft;

public interface class_3542 {
    /** asString() */
    String method_15434();
}
