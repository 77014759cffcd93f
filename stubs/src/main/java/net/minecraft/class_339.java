// Stand-in for Minecraft's ClickableWidget (net.minecraft.class_339) in the stand-in host, not the real thing.
package net.minecraft;

/** A widget's place, label (message), tooltip and active/visible flags; drawing it draws nothing. */
public abstract class class_339 {
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    private int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage(text) */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage() */
    public class_2561 method_25369() {
        return message;
    }

    /** setTooltip(tooltip) */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /** getX() */
    public int method_46426() { return x; }

    /** getY() */
    public int method_46427() { return y; }

    /** getWidth() */
    public int method_25368() { return width; }

    /** getHeight() */
    public int method_25364() { return height; }

    /** setX(x) */
    public void method_46421(int x) {
        this.x = x;
    }

    /** Host side: the tooltip set on this widget, or null. */
    public class_7919 tooltip() {
        return tooltip;
    }

    /** Host side: a click on the widget, as the player makes it (the caller checks it is active and visible). */
    public abstract void press();
}
