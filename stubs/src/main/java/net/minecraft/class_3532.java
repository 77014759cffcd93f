// Stand-in for Minecraft's MathHelper (net.minecraft.class_3532) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    /** lerp(delta, start, end) */
    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** clamp(value, min, max) */
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(value, min, max) */
    public static float method_15363(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
