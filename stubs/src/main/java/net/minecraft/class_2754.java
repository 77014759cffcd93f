// Stand-in for Minecraft's EnumProperty (net.minecraft.class_2754) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.List;

public final class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
    private final Class<T> type;

    private class_2754(String name, Class<T> type) {
        super(name);
        this.type = type;
    }

    /** EnumProperty.of(name, type) */
    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type);
    }

    @Override
    List<T> values() {
        return List.of(type.getEnumConstants());
    }
}
