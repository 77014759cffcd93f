// Stand-in for Minecraft's GameJoinS2CPacket (net.minecraft.class_2678) in the stand-in host, not the real thing.
package net.minecraft;

/** The server's "you have joined" packet; its contents are not modelled. */
public final class class_2678 {
}
