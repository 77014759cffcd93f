// Stand-in for Minecraft's BlockEntity (net.minecraft.class_2586) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_2586 {
    private final class_2591<?> type;
    /** pos */
    protected final class_2338 field_11867;
    private class_2680 cachedState;
    private class_1937 world;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos;
        this.cachedState = state;
    }

    /** getPos() */
    public class_2338 method_11016() {
        return field_11867;
    }

    /** markDirty(): the stand-in world is never saved, so nothing to record. */
    public void method_5431() {
    }

    /** getCachedState() */
    public class_2680 method_11010() {
        return cachedState;
    }

    /** setWorld(world) */
    public void method_31662(class_1937 world) {
        this.world = world;
    }

    /** writeData(view): the base entity writes nothing. */
    protected void method_11007(class_11372 view) {
    }

    /** readData(view): the base entity reads nothing. */
    protected void method_11014(class_11368 view) {
    }

    /** toInitialChunkDataNbt(registries): the sync data; empty for the base entity. */
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return new class_2487();
    }

    /** toUpdatePacket(): none for the base entity. */
    public class_2596<class_2602> method_38235() {
        return null;
    }

    /** Host side: the entity's type (which renderer draws it). */
    public class_2591<?> type() {
        return type;
    }

    /**
     * Host side: the entity reads data through readData: on the client its sync data (an update
     * packet or chunk data), on the server its saved chunk data.
     */
    public void readSyncData(class_11368 view) {
        method_11014(view);
    }

    /** Host side: what the entity writes through writeData when its chunk is saved, in the order written. */
    public Map<String, Object> savedData() {
        Map<String, Object> data = new LinkedHashMap<>();
        method_11007(new class_11372(data));
        return data;
    }

    /** Host side: the world changed the state at this entity's position. */
    void setCachedState(class_2680 state) {
        this.cachedState = state;
    }
}
