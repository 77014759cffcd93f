// Stand-in for Minecraft's SliderWidget (net.minecraft.class_357) in the stand-in host, not the real thing.
package net.minecraft;

/** A slider keeping a value from 0 to 1; subclasses make its label and apply its value. */
public abstract class class_357 extends class_339 {
    /** value */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** updateMessage() */
    protected abstract void method_25346();

    /** applyValue() */
    protected abstract void method_25344();

    /** Host side: a click leaves the value where it is. */
    @Override
    public void press() {
    }

    /** Host side: the player drags the slider to value (clamped to 0..1); a changed value is applied, then the label updated. */
    public void slide(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    /** Host side: the slider's value, 0 to 1. */
    public double value() {
        return field_22753;
    }
}
