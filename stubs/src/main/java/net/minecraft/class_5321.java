// Stand-in for Minecraft's RegistryKey (net.minecraft.class_5321) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 value;

    class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    /** RegistryKey.of(registryKey, id): the key of an entry in the given registry. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        // Keys are not interned as real ones are, so the same id gives unequal keys.
        return new class_5321<>(registry.value, id);
    }

    /** Host side: the entry's id. */
    class_2960 id() {
        return value;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + value + "]";
    }
}
