// Stand-in for Minecraft's GameRenderer (net.minecraft.class_757) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_757 {
    private final class_4184 camera = new class_4184();

    /** getCamera() */
    public class_4184 method_19418() {
        return camera;
    }
}
