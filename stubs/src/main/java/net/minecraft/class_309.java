// Stand-in for Minecraft's Keyboard (net.minecraft.class_309) in the stand-in host, not the real thing.
package net.minecraft;

import standin.Out;

/** Clipboard writes are printed as [clipboard] lines. */
public final class class_309 {
    /** setClipboard(text) */
    public void method_1455(String text) {
        Out.lines("[clipboard]", text);
    }
}
