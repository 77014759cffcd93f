// Stand-in for Minecraft's ItemGroups (net.minecraft.class_7706) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_7706 {
    /** FUNCTIONAL: the key of the "functional blocks" creative tab (an item group key; the mod names no item group type). */
    public static final class_5321<?> field_40198 = new class_5321<>(
            class_2960.method_60655("minecraft", "item_group"), class_2960.method_60655("minecraft", "functional_blocks"));

    private class_7706() {}
}
