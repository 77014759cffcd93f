// Stand-in for Minecraft's NativeImage (net.minecraft.class_1011) in the stand-in host, not the real thing.
package net.minecraft;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/** RGBA pixels (4 bytes each) in native memory, so that the mod can copy frames straight into it. */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final Memory pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.pixels = new Memory((long) width * height * 4);
        pixels.clear();
    }

    /** The native address of the first pixel. */
    public long method_67769() {
        return Pointer.nativeValue(pixels);
    }

    /** fillRect(x, y, width, height, color) */
    public void method_4326(int x, int y, int w, int h, int color) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                pixels.setInt(((long) row * width + col) * 4, color);
            }
        }
    }

    @Override
    public void close() {
        pixels.close();
    }
}
