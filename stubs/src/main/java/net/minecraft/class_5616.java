// Stand-in for Minecraft's BlockEntityRendererFactories (net.minecraft.class_5616) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the renderer factory registered for each block entity type. */
public final class class_5616 {
    private static final Map<class_2591<?>, class_5614<?, ?>> FACTORIES = new ConcurrentHashMap<>();

    private class_5616() {}

    /** register(type, factory) */
    public static <T extends class_2586, S extends class_11954> void method_32144(class_2591<? extends T> type, class_5614<T, S> factory) {
        FACTORIES.put(type, factory);
    }

    /** Host side: the factory registered for the type, or null. */
    public static class_5614<?, ?> factory(class_2591<?> type) {
        return FACTORIES.get(type);
    }
}
