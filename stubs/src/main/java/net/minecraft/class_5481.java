// Stand-in for Minecraft's OrderedText (net.minecraft.class_5481) in the stand-in host, not the real thing.
package net.minecraft;

/** One wrapped line of text, as class_327.method_1728 makes it. */
public final class class_5481 {
    private final String text;

    class_5481(String text) {
        this.text = text;
    }

    /** Host side: the line's characters. */
    public String text() {
        return text;
    }
}
