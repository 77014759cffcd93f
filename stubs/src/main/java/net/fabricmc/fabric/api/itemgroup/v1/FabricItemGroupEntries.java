// Stand-in for Fabric API's FabricItemGroupEntries (net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;

public final class FabricItemGroupEntries {
    private final List<class_1792> items = new ArrayList<>();

    public FabricItemGroupEntries() {}

    /** Host side: the items added, in order. */
    public List<class_1792> items() {
        return List.copyOf(items);
    }

    /** add(item) */
    public void method_45421(class_1792 item) {
        items.add(item);
    }
}
