// Stand-in for Minecraft's World (net.minecraft.class_1937) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Keeps block states and block entities by position; every other position holds air. */
public abstract class class_1937 {
    private static final class_2680 AIR = new class_2248(class_4970.class_2251.method_9637()).defaultState();

    private final boolean client;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final List<Consumer<class_2338>> updateListeners = new ArrayList<>();
    /** Block ticks asked for by method_64310, in the order asked; run by the server world. */
    final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    record ScheduledTick(class_2338 pos, class_2248 block, long dueTick) {}

    protected class_1937(boolean client) {
        this.client = client;
    }

    /** isClient() */
    public boolean method_8608() {
        return client;
    }

    /** getBlockState(pos) */
    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, AIR);
    }

    /** getBlockEntity(pos) */
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** setBlockState(pos, state): flags 3, i.e. also notify listeners. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /**
     * setBlockState(pos, state, flags). A new kind of block drops the old block entity and, for a
     * block with an entity, creates its entity; the same block keeps its entity with the new state.
     * Flag 2 notifies the update listeners.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = method_8320(pos);
        if (old.equals(state)) {
            return false;
        }
        if (state == AIR) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        class_2586 entity = blockEntities.get(pos);
        // Unlike Minecraft, no onStateReplaced or onBlockAdded hook runs for the old or the new
        // block.
        if (old.method_26204() == state.method_26204()) {
            if (entity != null) {
                entity.setCachedState(state);
            }
        } else {
            blockEntities.remove(pos);
            if (state.method_26204() instanceof class_2237 withEntity) {
                class_2586 created = withEntity.method_10123(pos, state);
                if (created != null) {
                    blockEntities.put(pos, created);
                    created.method_31662(this);
                }
            }
        }
        // Flag 1 is ignored here; in Minecraft it also updates the neighbouring blocks.
        if ((flags & 2) != 0) {
            method_8413(pos, old, state, flags);
        }
        return true;
    }

    /** updateListeners(pos, oldState, newState, flags): tells the host's listeners that pos changed. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        for (Consumer<class_2338> listener : updateListeners) {
            listener.accept(pos);
        }
    }

    /** scheduleBlockTick(pos, block, delay) */
    public void method_64310(class_2338 pos, class_2248 block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos, block, time() + delay));
    }

    /** getTime() */
    public long method_8510() {
        return time();
    }

    /** getChunk(chunkX, chunkZ): a view of the block entities in that 16x16 column. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        Map<class_2338, class_2586> inChunk = new HashMap<>();
        blockEntities.forEach((pos, entity) -> {
            if (pos.method_10263() >> 4 == chunkX && pos.method_10260() >> 4 == chunkZ) inChunk.put(pos, entity);
        });
        return new class_2818(inChunk);
    }

    /** Host side: the current tick number of this world. */
    abstract long time();

    /** Host side: whether the position holds air. */
    public boolean isEmpty(class_2338 pos) {
        return !states.containsKey(pos);
    }

    /** Host side: the positions holding a block other than air (a joining client gets them with its chunks). */
    public List<class_2338> blockPositions() {
        return List.copyOf(states.keySet());
    }

    /** Host side: the block entities, by position. */
    public Map<class_2338, class_2586> blockEntities() {
        return Map.copyOf(blockEntities);
    }

    /**
     * Host side: the chunks are saved and loaded again, as when the world is left and entered
     * again: each block entity writes its data, a new entity of its block reads it back and is
     * given this world (setWorld), as a chunk load does. Pending block ticks are kept.
     */
    public void reloadChunks() {
        for (Map.Entry<class_2338, class_2586> saved : List.copyOf(blockEntities.entrySet())) {
            class_2338 pos = saved.getKey();
            class_2680 state = method_8320(pos);
            class_2586 loaded = ((class_2237) state.method_26204()).method_10123(pos, state);
            loaded.readSyncData(new class_11368(saved.getValue().savedData()));
            blockEntities.put(pos, loaded);
            loaded.method_31662(this);
        }
    }

    /** Host side: listen to method_8413 (e.g. to sync block entities to a client world). */
    public void addUpdateListener(Consumer<class_2338> listener) {
        updateListeners.add(listener);
    }
}
