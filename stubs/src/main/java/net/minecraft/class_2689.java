// Stand-in for Minecraft's StateManager (net.minecraft.class_2689) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class class_2689<O, S> {
    private final S defaultState;

    private class_2689(S defaultState) {
        this.defaultState = defaultState;
    }

    /** getDefaultState(): every property at its first value. */
    public S method_11664() {
        return defaultState;
    }

    /** Stand-in for StateManager.Builder (net.minecraft.class_2689.class_2690). */
    public static final class class_2690<O, S> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        class_2690(O owner) {
            this.owner = owner;
        }

        /** add(properties...) */
        public class_2690<O, S> method_11667(class_2769<?>... added) {
            // Unchecked here; Minecraft rejects a property added twice.
            Collections.addAll(properties, added);
            return this;
        }

        /** Host side: the manager whose default state has every property at its first value. */
        class_2689<O, S> build(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> stateFactory) {
            Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (class_2769<?> p : properties) {
                values.put(p, p.values().get(0));
            }
            return new class_2689<>(stateFactory.apply(owner, values));
        }
    }
}
