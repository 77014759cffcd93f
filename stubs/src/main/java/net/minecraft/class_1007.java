// Stand-in for Minecraft's PlayerEntityRenderer (net.minecraft.class_1007) in the stand-in host, not the real thing.
package net.minecraft;

public class class_1007 implements class_3883<class_10055, class_591> {
}
