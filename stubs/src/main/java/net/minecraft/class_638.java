// Stand-in for Minecraft's ClientWorld (net.minecraft.class_638) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The client's copy of the world: block states and entities as the host syncs them, and its own clock. */
public final class class_638 extends class_1937 {
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();
    private long time;

    public class_638() {
        super(true);
    }

    @Override
    long time() {
        return time;
    }

    /** getEntityById(id), or null. */
    public class_1297 method_8469(int id) {
        return entities.stream().filter(e -> e.method_5628() == id).findFirst().orElse(null);
    }

    /** Host side: the entity (e.g. a player) is now in this world. */
    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    /** Host side: one client world tick. */
    public void tick() {
        time++;
    }
}
