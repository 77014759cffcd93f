// Stand-in for Minecraft's RenderLayer (net.minecraft.class_1921) in the stand-in host, not the real thing.
package net.minecraft;

/** A way of drawing a texture; nothing is drawn. */
public final class class_1921 {
    private final class_2960 texture;

    private class_1921(class_2960 texture) {
        this.texture = texture;
    }

    /** getEntityCutout(texture) */
    public static class_1921 method_23028(class_2960 texture) {
        // This returns a new layer on every call; Minecraft caches one layer per texture.
        return new class_1921(texture);
    }

    /** getEntityTranslucent(texture) */
    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921(texture);
    }

    @Override
    public String toString() {
        return "layer " + texture;
    }
}
