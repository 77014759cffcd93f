// Stand-in for Minecraft's ClientPlayPacketListener (net.minecraft.class_2602) in the stand-in host, not the real thing.
package net.minecraft;

public interface class_2602 {
}
