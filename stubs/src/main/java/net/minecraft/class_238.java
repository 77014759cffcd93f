// Stand-in for Minecraft's Box (net.minecraft.class_238) in the stand-in host, not the real thing.
package net.minecraft;

/** An axis-aligned box from (minX, minY, minZ) to (maxX, maxY, maxZ). */
public record class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
}
