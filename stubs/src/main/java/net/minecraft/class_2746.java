// Stand-in for Minecraft's BooleanProperty (net.minecraft.class_2746) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.List;

public final class class_2746 extends class_2769<Boolean> {

    private class_2746(String name) {
        super(name);
    }

    /** BooleanProperty.of(name) */
    public static class_2746 method_11825(String name) {
        return new class_2746(name);
    }

    @Override
    List<Boolean> values() {
        // Minecraft lists true first, making true the default.
        return List.of(false, true);
    }
}
