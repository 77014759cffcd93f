// Stand-in for Minecraft's OverlayTexture (net.minecraft.class_4608) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_4608 {
    /** DEFAULT_UV: no overlay (nothing is drawn, so any value serves). */
    public static final int field_21444 = 0;

    private class_4608() {}
}
