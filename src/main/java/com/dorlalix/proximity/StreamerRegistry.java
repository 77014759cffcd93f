/*
 * Keeps the players currently streaming in a concurrent map keyed by UUID. update adds or replaces
 * a player's entry or removes it, and ProximityTracker reads the entries every tick.
 */
package com.dorlalix.proximity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

public class StreamerRegistry {
    private final ConcurrentHashMap<UUID, StreamerEntry> streamers = new ConcurrentHashMap<>();

    public void update(class_3222 player, boolean streaming, List<String> trackTypes) {
        // Streaming with an empty track list counts as not streaming, so the entry is removed.
        if (streaming && !trackTypes.isEmpty()) {
            streamers.put(player.method_5667(), new StreamerEntry(
                    player.method_5667(),
                    player.method_5477().getString(),
                    player,
                    List.copyOf(trackTypes)
            ));
        } else {
            streamers.remove(player.method_5667());
        }
    }

    public void remove(UUID playerUuid) {
        streamers.remove(playerUuid);
    }

    public Collection<StreamerEntry> getActiveStreamers() {
        // Returns the map's live values view rather than a copy.
        return streamers.values();
    }

    public int getActiveCount() {
        return streamers.size();
    }

    public boolean isStreaming(UUID playerUuid) {
        return streamers.containsKey(playerUuid);
    }

    public void clearAll() {
        streamers.clear();
    }
}
