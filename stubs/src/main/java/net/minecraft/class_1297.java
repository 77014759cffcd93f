// Stand-in for Minecraft's Entity (net.minecraft.class_1297) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's id and uuid, and where it was on the last tick (for smooth drawing between ticks). */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    /** lastRenderX */
    public double field_6038;
    /** lastRenderY */
    public double field_5971;
    /** lastRenderZ */
    public double field_5989;

    /** getId() */
    public int method_5628() {
        return id;
    }

    /** getUuid() */
    public abstract UUID method_5667();
}
