// Part of the stand-in host, standing for GLFW's keyboard state of the host's window, not the real library (org.lwjgl.glfw.GLFW).
package org.lwjgl.glfw;

import net.minecraft.class_1041;
import net.minecraft.class_310;

/** The keys are the host's: glfwGetKey reads what the host's window (class_1041) holds down. */
public final class GLFW {
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    private GLFW() {}

    /** GLFW_PRESS while the key is held down in that window, else GLFW_RELEASE (0). */
    public static int glfwGetKey(long window, int key) {
        class_1041 host = class_310.method_1551().method_22683();
        return host.method_4490() == window && host.isKeyDown(key) ? GLFW_PRESS : 0;
    }
}
