// Stand-in for Minecraft's Click (net.minecraft.class_11909) in the stand-in host, not the real thing.
package net.minecraft;

/** A mouse click: position (x, y) and button (0 = left). */
public record class_11909(double comp_4798, double comp_4799, int button) {
    /** button() */
    public int method_74245() {
        return button;
    }
}
