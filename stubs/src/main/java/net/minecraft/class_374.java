// Stand-in for Minecraft's ToastManager (net.minecraft.class_374) in the stand-in host, not the real thing.
package net.minecraft;

/** Where toasts go; class_370 prints each one as it is added. */
public final class class_374 {
}
