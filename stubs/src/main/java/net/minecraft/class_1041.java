// Stand-in for Minecraft's Window (net.minecraft.class_1041) in the stand-in host, not the real thing.
package net.minecraft;

/** A window of fixed scaled size, with no native window behind it (handle 0). */
public final class class_1041 {
    private final int scaledWidth;
    private final int scaledHeight;

    class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** getHandle() */
    public long method_4490() {
        return 0L;
    }

    /** getScaledWidth() */
    public int method_4486() {
        return scaledWidth;
    }

    /** getScaledHeight() */
    public int method_4502() {
        return scaledHeight;
    }
}
