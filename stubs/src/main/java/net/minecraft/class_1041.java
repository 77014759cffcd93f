// Stand-in for Minecraft's Window (net.minecraft.class_1041) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A window of fixed scaled size, with no native window behind it (handle 0), and the physical keys held down in it. */
public final class class_1041 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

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

    /** Host side: a physical key (a GLFW key code) goes down or comes up in this window. */
    public void holdKey(int key, boolean down) {
        if (down) keysDown.add(key); else keysDown.remove(key);
    }

    /** Host side: whether the physical key is held down (what GLFW's glfwGetKey reports). */
    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
