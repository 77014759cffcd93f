/*
 * Shows one full-width button per device, built from parallel names and ids arrays, and puts a
 * check mark before the entry whose id equals the current id. A Back button sits below the list.
 * Choosing an entry passes its id to onSelect and then returns to parent, while Back and
 * method_25419 return without calling onSelect.
 */
package com.dorlalix.client.screen;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Device picker: one button per entry, marking the current choice. */
public class VoiceDeviceSelectScreen extends class_437
{
    private final class_437        parent;
    private final String[]         names;
    private final String[]         ids;
    private final String           currentId;
    private final Consumer<String> onSelect;

    public VoiceDeviceSelectScreen(final class_437 parent, final class_2561 title,
                                   final String[] names, final String[] ids,
                                   final String currentId, final Consumer<String> onSelect)
    {
        super(title);
        this.parent = parent;
        this.names = names;
        this.ids = ids;
        this.currentId = currentId == null ? "" : currentId;
        this.onSelect = onSelect;
    }

    @Override
    protected void method_25426()
    {
        final int bw = 280;
        final int x  = field_22789 / 2 - bw / 2;
        final int n  = names.length;
        // An empty list still counts as one row. The block height is rows * 24 + 28, so 3 devices
        // give 100, with the top at the middle minus 50, clamped to 40 to stay under the title at
        // y 20.
        final int rows = Math.max(1, n);
        final int startY = Math.max(40, field_22790 / 2 - (rows * 24 + 28) / 2);
        int y = startY;
        for (int i = 0; i < n; i++)
        {
            // Each button's lambda captures its own id. ids must be at least as long as names, and
            // every entry must be non-null because equals is called on it.
            final String id = ids[i];
            final boolean selected = id.equals(currentId);
            final String label = (selected ? "✔ " : "") + names[i];
            method_37063(class_4185.method_46430(class_2561.method_43470(label), btn -> {
                        onSelect.accept(id);
                        field_22787.method_1507(parent);
                    })
                    .method_46434(x, y, bw, 20).method_46431());
            y += 24;
        }
        // Placed 4 pixels below the last device row, matching the 28 extra pixels counted in
        // startY.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"),
                        btn -> field_22787.method_1507(parent))
                .method_46434(x, y + 4, bw, 20).method_46431());
    }

    @Override
    public void method_25394(final class_332 g, final int mx, final int my, final float delta)
    {
        super.method_25394(g, mx, my, delta);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFFFF);
    }

    @Override
    public void method_25419()
    {
        field_22787.method_1507(parent);
    }
}
