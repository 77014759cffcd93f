// Stand-in for Minecraft's ServerWorld (net.minecraft.class_3218) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_5819 random = new class_5819();
    private long time;

    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    /** getServer() */
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    long time() {
        return time;
    }

    /** Host side: one world tick; runs the block ticks that are due, if their block is still there. */
    public void tick() {
        time++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> t.dueTick() <= time && due.add(t));
        for (ScheduledTick t : due) {
            class_2680 state = method_8320(t.pos());
            if (state.method_26204() == t.block()) {
                t.block().method_9588(state, this, t.pos(), random);
            }
        }
    }
}
