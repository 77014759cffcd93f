// Stand-in for Minecraft's Tooltip (net.minecraft.class_7919) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** of(text) */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }

    /** Host side: the tooltip's text. */
    public class_2561 text() {
        return text;
    }
}
