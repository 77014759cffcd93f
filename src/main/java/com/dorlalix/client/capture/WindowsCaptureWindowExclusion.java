package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.lang.reflect.Method;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFWNativeWin32;

/**
 * Apply {@code WDA_EXCLUDEFROMCAPTURE} via {@code SetWindowDisplayAffinity}
 * on the Minecraft window so screen capture skips it.
 *
 * <p>No-op on non-Windows. Failures are logged and otherwise ignored.
 */
public final class WindowsCaptureWindowExclusion {
    private WindowsCaptureWindowExclusion() {}

    /**
     * Mark the Minecraft window as excluded from screen capture.
     */
    public static void enable() {
        // Has effect only on Windows; elsewhere it returns without doing anything.
        setAffinity(User32Ex.WDA_EXCLUDEFROMCAPTURE, "enable");
    }

    /**
     * Revert the window affinity to {@code WDA_NONE} so screen capture
     * can see the game window again.
     */
    public static void disable() {
        setAffinity(User32Ex.WDA_NONE, "disable");
    }

    private static void setAffinity(int affinity, String verb) {
        // The platform check comes before any window or user32 access, so other systems never load
        // user32.
        if (CaptureFactory.getPlatform() != CaptureFactory.Platform.WINDOWS) {
            return;
        }
        try {
            long glfwWindow = resolveGlfwWindowHandle();
            // A zero handle means no native window yet; the call is skipped, not failed.
            if (glfwWindow == 0L) {
                DorlaLixClient.LOGGER.debug(
                    "[WindowExclusion] {} skipped: glfwWindow=0", verb);
                return;
            }
            long hwndLong = GLFWNativeWin32.glfwGetWin32Window(glfwWindow);
            if (hwndLong == 0L) {
                DorlaLixClient.LOGGER.debug(
                    "[WindowExclusion] {} skipped: HWND=0", verb);
                return;
            }
            WinDef.HWND hwnd = new WinDef.HWND(new Pointer(hwndLong));
            // The boolean result is only logged; a false return is not retried or raised.
            boolean ok = User32Ex.INSTANCE.SetWindowDisplayAffinity(hwnd, affinity);
            DorlaLixClient.LOGGER.info(
                "[WindowExclusion] {} → SetWindowDisplayAffinity(0x{}) returned {}",
                verb,
                Integer.toHexString(affinity),
                ok);
        } catch (Throwable t) {
            // Never fail over this; log and continue.
            DorlaLixClient.LOGGER.warn(
                "[WindowExclusion] {} failed: {}", verb, t.getMessage());
        }
    }

    /**
     * Read the GLFW window handle via either a {@code getWindow()}
     * or a {@code handle()} accessor, in that order.
     */
    private static long resolveGlfwWindowHandle() throws Exception {
        // Reflection is used because the accessor name varies; getWindow is tried before handle.
        Object window = class_310.method_1551().method_22683();
        Class<?> cls = window.getClass();
        // A missing method doesn't stop the lookup; the first
        // NoSuchMethodException is kept as the failure cause if all
        // candidates miss. A result that isn't a Long moves on to the
        // next name.
        String[] candidates = {"getWindow", "handle"};
        NoSuchMethodException firstFailure = null;
        for (String name : candidates) {
            try {
                Method m = cls.getMethod(name);
                Object result = m.invoke(window);
                // A non-Long result is ignored and the next name is tried.
                if (result instanceof Long) {
                    return (Long) result;
                }
            } catch (NoSuchMethodException nsme) {
                if (firstFailure == null) firstFailure = nsme;
            }
        }
        // If every name was missing, the first lookup failure is rethrown as the cause.
        if (firstFailure != null) throw firstFailure;
        // Reached when the methods exist but none returned a Long.
        throw new NoSuchMethodException("Window has neither getWindow() nor handle()");
    }
}
