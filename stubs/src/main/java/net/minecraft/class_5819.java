// Stand-in for Minecraft's Random (net.minecraft.class_5819) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_5819 {
    /** create() */
    public static class_5819 method_43047() {
        // Gives an object with no methods in this stub, unlike Minecraft, which returns a randomly
        // seeded generator.
        return new class_5819();
    }
}
