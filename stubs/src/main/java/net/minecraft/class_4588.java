// Stand-in for Minecraft's VertexConsumer (net.minecraft.class_4588) in the stand-in host, not the real thing.
package net.minecraft;

import org.joml.Matrix4f;

/** Takes vertices and draws nothing. */
public final class class_4588 {
    /** vertex(matrix, x, y, z) */
    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) { return this; }

    /** color(r, g, b, a) */
    public class_4588 method_1336(int r, int g, int b, int a) { return this; }

    /** color(argb) */
    public class_4588 method_39415(int argb) { return this; }

    /** texture(u, v) */
    public class_4588 method_22913(float u, float v) { return this; }

    /** overlay(uv) */
    public class_4588 method_22922(int uv) { return this; }

    /** light(uv) */
    public class_4588 method_60803(int uv) { return this; }

    /** normal(entry, x, y, z) */
    public class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) { return this; }
}
