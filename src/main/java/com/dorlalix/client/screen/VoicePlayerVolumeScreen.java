/*
 * Lists the online players from the client connection, self first and then by lower-cased name,
 * with a per-player volume slider for each entry in the visible window. Only visibleRows sliders
 * exist at a time. Scrolling moves scrollOffset and calls method_41843, and the rebuild
 * re-collects the player list in method_25426. Each slider writes a 0–2 value to
 * DorlaLixClientConfig under that player's UUID as it changes.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.config.DorlaLixClientConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.DoubleConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_640;

/**
 * Per-player voice volume. Scrollable list with one slider per currently
 * online player (0–200 %), self included.
 */
public class VoicePlayerVolumeScreen extends class_437
{
    private static final int ROW_HEIGHT      = 24;
    private static final int LIST_TOP        = 40;
    /**
     * Bottom band holding the scroll hint at height - 36 and the Done button at height - 28.
     */
    private static final int BOTTOM_RESERVED = 36;
    private static final int LIST_WIDTH      = 300;

    private record Entry(UUID id, String name, boolean self) { }

    private final class_437     parent;
    private final List<Entry>   entries = new ArrayList<>();
    /**
     * Index of the first visible entry; it survives rebuilds and is clamped in method_25426.
     */
    private       int           scrollOffset = 0;
    private       int           visibleRows  = 8;

    public VoicePlayerVolumeScreen(final class_437 parent)
    {
        super(class_2561.method_43470("Player Volumes"));
        this.parent = parent;
    }

    @Override
    protected void method_25426()
    {
        collectPlayers();
        // For example, height 240 gives (240 - 40 - 36) / 24 = 6 rows, with at least 1.
        visibleRows = Math.max(1, (field_22790 - LIST_TOP - BOTTOM_RESERVED) / ROW_HEIGHT);
        final int maxOffset = Math.max(0, entries.size() - visibleRows);
        // Pulls the offset back if players left or the window grew since the last scroll.
        if (scrollOffset > maxOffset) scrollOffset = maxOffset;

        final int left = field_22789 / 2 - LIST_WIDTH / 2;
        int y = LIST_TOP;
        final int end = Math.min(entries.size(), scrollOffset + visibleRows);
        for (int i = scrollOffset; i < end; i++)
        {
            final Entry e = entries.get(i);
            final String label = e.name() + (e.self() ? " (you)" : "");
            // Each slider's callback captures its own entry, so it writes only to that player's
            // UUID.
            method_37063(new PlayerVolumeSlider(left, y, LIST_WIDTH,
                    DorlaLixClientConfig.getVoicePlayerVolume(e.id()), label,
                    v -> DorlaLixClientConfig.setVoicePlayerVolume(e.id(), (float) v)));
            y += ROW_HEIGHT;
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"),
                        b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 - 28, 200, 20).method_46431());
    }

    /** Snapshots the online players from the client connection; profile id and
     *  name are read reflectively. */
    private void collectPlayers()
    {
        entries.clear();
        // With no client or connection the list stays empty, and render then shows "No players
        // online."
        if (field_22787 == null || field_22787.method_1562() == null) return;
        // Without a local player selfId is null, so no entry is marked as self.
        final UUID selfId = field_22787.field_1724 != null
                ? field_22787.field_1724.method_5667() : null;
        for (final class_640 info : field_22787.method_1562().method_2880())
        {
            final Object profile = info.method_2966();
            final UUID id = profileId(profile);
            // Players whose profile yields no UUID are left out.
            if (id == null) continue;
            String name = profileName(profile);
            // A missing or blank name falls back to the first 8 characters of the UUID string.
            if (name == null || name.isBlank()) name = id.toString().substring(0, 8);
            entries.add(new Entry(id, name, id.equals(selfId)));
        }
        // Self first, then alphabetical.
        entries.sort(Comparator
                .comparing((Entry e) -> !e.self())
                .thenComparing(e -> e.name().toLowerCase(Locale.ROOT)));
    }

    private static UUID profileId(final Object profile)
    {
        // Tries the accessor named id first, then getId; any result that is not a UUID counts as
        // missing.
        final Object v = invokeFirst(profile, "id", "getId");
        return v instanceof UUID u ? u : null;
    }

    private static String profileName(final Object profile)
    {
        final Object v = invokeFirst(profile, "name", "getName");
        return v instanceof String s ? s : null;
    }

    /**
     * Invokes the first public no-argument method found among the names, in order, and returns its
     * result; it returns null when every lookup or call throws a reflective exception.
     */
    private static Object invokeFirst(final Object target, final String... methodNames)
    {
        for (final String m : methodNames)
        {
            try
            {
                return target.getClass().getMethod(m).invoke(target);
            }
            catch (final ReflectiveOperationException ignored) { }
        }
        return null;
    }

    @Override
    public boolean method_25401(final double mouseX, final double mouseY,
                                final double scrollX, final double scrollY)
    {
        // Scrolling is ignored when every entry fits or the wheel moved only horizontally.
        if (entries.size() <= visibleRows || scrollY == 0D)
        {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        final int maxOffset = entries.size() - visibleRows;
        // Moves exactly one row per event whatever the wheel amount: scrollY 3.0 has signum 1, so
        // the offset drops by one. The result is clamped to 0..maxOffset.
        final int next = Math.max(0, Math.min(maxOffset, scrollOffset - (int) Math.signum(scrollY)));
        if (next != scrollOffset)
        {
            scrollOffset = next;
            this.method_41843(); // rebuild visible rows + slider state
        }
        // The event is consumed even at either end, where the offset does not change.
        return true;
    }

    @Override
    public void method_25394(final class_332 g, final int mx, final int my, final float delta)
    {
        super.method_25394(g, mx, my, delta);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFFFF);
        if (entries.isEmpty())
        {
            g.method_27534(field_22793, class_2561.method_43470("No players online."),
                    field_22789 / 2, field_22790 / 2, 0xFFAAAAAA);
        }
        else if (entries.size() > visibleRows)
        {
            // The hint appears only when some entries are off screen.
            g.method_27534(field_22793, class_2561.method_43470(
                            "Scroll for more — " + entries.size() + " players"),
                    field_22789 / 2, field_22790 - 36, 0xFF888888);
        }
    }

    @Override
    public void method_25419()
    {
        field_22787.method_1507(parent);
    }

    /** 0–1 track mapped onto 0–200 %. */
    private static final class PlayerVolumeSlider extends class_357
    {
        private final String          name;
        private final DoubleConsumer  onApply;

        PlayerVolumeSlider(final int x, final int y, final int w, final double current,
                           final String name, final DoubleConsumer onApply)
        {
            super(x, y, w, 20, class_2561.method_43473(),
                    Math.max(0D, Math.min(1D, current / 2D)));
            this.name = name;
            this.onApply = onApply;
            this.method_25346();
        }

        private int pct()
        {
            // Display percentage, e.g. track 0.755 gives 151.
            return (int) Math.round(this.field_22753 * 200D);
        }

        @Override protected void method_25346()
        {
            this.method_25355(class_2561.method_43470(name + ": " + pct() + "%"));
        }

        @Override protected void method_25344()
        {
            // Writes track * 2 unrounded, so the percentage in the label is rounded for display
            // only.
            onApply.accept(this.field_22753 * 2D);
        }
    }
}
