// Stand-in for Minecraft's PlayerEntityModel (net.minecraft.class_591) in the stand-in host, not the real thing.
package net.minecraft;

public class class_591 {
}
