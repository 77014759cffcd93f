// Stand-in for Fabric API's KeyBindingHelper (net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

/** Keeps the registered key bindings, in registration order. */
public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 binding) {
        // No duplicate-id check here; Fabric throws when two bindings share an id.
        BINDINGS.add(binding);
        return binding;
    }

    /** Host side: the registered key binding with this id (translation key), or null. */
    public static class_304 find(String id) {
        return BINDINGS.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
    }
}
