/*
 * Gives the mod's screens a shared base that sends each click, release, drag and vertical scroll
 * first to an overridable hook. The hook takes plain coordinates and a button number. The normal
 * screen handling runs only when that hook returns false. The class also offers a static check for
 * either Shift key, read straight from the window through GLFW rather than from an input event.
 */
package com.dorlalix.client.screen;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public abstract class DorlaLixScreen extends class_437 {

    protected DorlaLixScreen(class_2561 title) {
        super(title);
    }

    /**
     * Polls the live key state of the game window, so the result reflects the keys held at the
     * moment of the call, even when no input event is being handled.
     */
    public static boolean isShiftDown() {
        long h = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetKey(h, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(h, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    // Hooks for subclasses; returning true consumes the event.
    protected boolean scMouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    protected boolean scMouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    protected boolean scMouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return false;
    }

    protected boolean scMouseScrolled(double mouseX, double mouseY, double scrollY) {
        return false;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        if (scMouseClicked(event.comp_4798(), event.comp_4799(), event.method_74245())) return true;
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (scMouseReleased(event.comp_4798(), event.comp_4799(), event.method_74245())) return true;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        if (scMouseDragged(event.comp_4798(), event.comp_4799(), event.method_74245(), dx, dy)) return true;
        return super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the vertical amount reaches the hook; horizontal scrolling is passed to the
        // superclass untouched.
        if (scMouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}
