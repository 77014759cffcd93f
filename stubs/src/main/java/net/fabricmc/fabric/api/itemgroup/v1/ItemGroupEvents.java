// Stand-in for Fabric API's ItemGroupEvents (net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1792;
import net.minecraft.class_5321;

public final class ItemGroupEvents {
    private static final Map<class_5321<?>, Event<Consumer<FabricItemGroupEntries>>> MODIFY = new ConcurrentHashMap<>();

    private ItemGroupEvents() {}

    /** Host side: fills every creative tab the mods add to and gives all the items they added. */
    public static List<class_1792> creativeItems() {
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        MODIFY.values().forEach(event -> event.invoke(listener -> listener.accept(entries)));
        return entries.items();
    }

    /** The event fired when the creative tab with this key is filled. */
    public static Event<Consumer<FabricItemGroupEntries>> modifyEntriesEvent(class_5321<?> group) {
        return MODIFY.computeIfAbsent(group, g -> new Event<>());
    }
}
