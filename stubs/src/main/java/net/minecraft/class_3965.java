// Stand-in for Minecraft's BlockHitResult (net.minecraft.class_3965) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_3965 {
}
