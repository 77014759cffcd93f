// Stand-in for Minecraft's Property (net.minecraft.class_2769) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) {
        this.name = name;
    }

    /** Host side: the values this property can take; the first one is its default. */
    abstract List<T> values();

    @Override
    public String toString() {
        return name;
    }
}
