// Stand-in for Minecraft's ModelCommandRenderer (net.minecraft.class_11683) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_11683 {
    private class_11683() {}

    /** Stand-in for ModelCommandRenderer.CrumblingOverlayCommand (net.minecraft.class_11683.class_11792): a block's breaking overlay. */
    public static final class class_11792 {
        private class_11792() {}
    }
}
