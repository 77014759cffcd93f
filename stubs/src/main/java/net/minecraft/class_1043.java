// Stand-in for Minecraft's NativeImageBackedTexture (net.minecraft.class_1043) in the stand-in host, not the real thing.
package net.minecraft;

/** A texture backed by a pixel image in native memory; uploading does nothing (no GPU). */
public class class_1043 implements AutoCloseable {
    private class_1011 image;

    public class_1043(String name, int width, int height, boolean useMipmaps) {
        this.image = new class_1011(width, height);
    }

    /** getImage() */
    public class_1011 method_4525() {
        return image;
    }

    /** upload() */
    public void method_4524() {
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
