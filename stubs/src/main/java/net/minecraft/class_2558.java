// Stand-in for Minecraft's ClickEvent (net.minecraft.class_2558) in the stand-in host, not the real thing.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Stand-in for ClickEvent.OpenUrl (net.minecraft.class_2558.class_10608): open a web address. */
    record class_10608(URI uri) implements class_2558 {}
}
