// Stand-in for Minecraft's TextRenderer (net.minecraft.class_327) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A fixed-width font: every character is 6 pixels wide. */
public final class class_327 {
    private static final int CHAR_WIDTH = 6;

    /** getWidth(string) */
    public int method_1727(String text) {
        // "abc" measures 18 here, while the real renderer adds up each glyph's own width.
        return text.length() * CHAR_WIDTH;
    }

    /** getWidth(text) */
    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** getWidth(orderedText) */
    public int method_30880(class_5481 line) {
        return method_1727(line.text());
    }

    /** wrapLines(text, width): words onto lines no wider than width (a longer word gets a line of its own). */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && method_1727(line + " " + word) > width) {
                    lines.add(new class_5481(line.toString()));
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(new class_5481(line.toString()));
        }
        return lines;
    }
}
