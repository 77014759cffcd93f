// Stand-in for Minecraft's Packet (net.minecraft.class_2596) in the stand-in host, not the real thing.
package net.minecraft;

public interface class_2596<T> {
}
