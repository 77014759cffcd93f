// Stand-in for Fabric API's ItemGroupEvents (net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_5321;

public final class ItemGroupEvents {
    private static final Map<class_5321<?>, Event<Consumer<FabricItemGroupEntries>>> MODIFY = new ConcurrentHashMap<>();

    private ItemGroupEvents() {}

    /** The event fired when the creative tab with this key is filled. */
    public static Event<Consumer<FabricItemGroupEntries>> modifyEntriesEvent(class_5321<?> group) {
        return MODIFY.computeIfAbsent(group, g -> new Event<>());
    }
}
