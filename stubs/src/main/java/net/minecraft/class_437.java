// Stand-in for Minecraft's Screen (net.minecraft.class_437) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen: its title, size, client and widgets (children, in the order added). The client's
 * method_1507 opens it (method_25426 builds the widgets); rendering draws nothing but text.
 */
public abstract class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(): builds the widgets; none by default. */
    protected void method_25426() {
    }

    /** addDrawableChild(widget) */
    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /** clearAndInit() */
    protected void method_41843() {
        children.clear();
        method_25426();
    }

    /** render(context, mouseX, mouseY, delta): the background; widgets draw nothing. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
    }

    /** renderBackground(context, mouseX, mouseY, delta): nothing to draw. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** tick() */
    public void method_25393() {
    }

    /** close(): back to no screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** removed(): called when another screen replaces this one. */
    public void method_25432() {
    }

    /** shouldCloseOnEsc() */
    public boolean method_25422() {
        return true;
    }

    /** mouseClicked(click, doubled): presses the active, visible widget under the pointer. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The doubled flag and the mouse button are not checked, unlike real clickable widgets,
        // which answer only the left button.
        for (class_339 w : children) {
            if (w.field_22763 && w.field_22764
                    && click.comp_4798() >= w.method_46426() && click.comp_4798() < w.method_46426() + w.method_25368()
                    && click.comp_4799() >= w.method_46427() && click.comp_4799() < w.method_46427() + w.method_25364()) {
                w.press();
                return true;
            }
        }
        return false;
    }

    /** mouseReleased(click) */
    public boolean method_25406(class_11909 click) {
        return false;
    }

    /** mouseDragged(click, deltaX, deltaY) */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    /** mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount) */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Host side (the client's setScreen): sizes the screen and builds its widgets afresh. */
    public void open(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** Host side: the title. */
    public class_2561 title() {
        return field_22785;
    }

    /** Host side: a copy of the widgets, in the order added (a press may rebuild them). */
    public List<class_339> children() {
        return List.copyOf(children);
    }
}
