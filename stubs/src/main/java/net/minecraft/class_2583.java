// Stand-in for Minecraft's Style (net.minecraft.class_2583) in the stand-in host, not the real thing.
package net.minecraft;

/** The host prints text without styling, so a style keeps nothing and every change gives the same style. */
public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583();

    private class_2583() {}

    /** withColor(formatting) */
    public class_2583 method_10977(class_124 color) { return this; }

    /** withColor(rgb) */
    public class_2583 method_36139(int rgb) { return this; }

    /** withBold(bold) */
    public class_2583 method_10982(Boolean bold) { return this; }

    /** withItalic(italic) */
    public class_2583 method_10978(Boolean italic) { return this; }

    /** withClickEvent(event) */
    public class_2583 method_10958(class_2558 event) { return this; }
}
