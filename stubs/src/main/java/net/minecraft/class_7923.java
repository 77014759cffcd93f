// Stand-in for Minecraft's Registries (net.minecraft.class_7923) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_7923 {
    /** BLOCK */
    public static final class_2378<class_2248> field_41175 = new class_2378<>("minecraft:block");
    /** ITEM */
    public static final class_2378<class_1792> field_41178 = new class_2378<>("minecraft:item");
    /** BLOCK_ENTITY_TYPE */
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>("minecraft:block_entity_type");

    private class_7923() {}
}
