/*
 * Once per server tick, works out which players are within range of each active streamer and which
 * players are near each other for voice. tick first rebuilds the voice snapshots. It then compares
 * each viewer's visible streamers and their track types with the previous tick, sending
 * VisibilityS2C only on a change. It also sends each streamer a sorted ViewersS2C when its
 * audience changes. The diff maps are plain HashMaps, while the voice snapshots are immutable maps
 * swapped in through volatile fields.
 */
package com.dorlalix.proximity;

import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class ProximityTracker {
    private final StreamerRegistry streamerRegistry;
    /**
     * Squared range, compared with squared distances so that no square root is needed; a range of
     * 16 stores 256.
     */
    private final int rangeSq;
    private final Map<UUID, Set<UUID>> visibilityMap = new HashMap<>();
    /**
     * Per viewer, each visible streamer's track types as last sent, used to detect type changes;
     * visibilityMap holds last tick's visible set.
     */
    private final Map<UUID, Map<UUID, List<String>>> viewerTrackTypes = new HashMap<>();
    private final Map<UUID, List<String>> previousViewerNames = new HashMap<>();
    /**
     * Replaced wholesale each tick and never mutated, so a reader on another thread sees either
     * the old map or the new one.
     */
    private volatile Map<UUID, Set<UUID>> proximitySnapshot = Map.of();
    private volatile Map<UUID, float[]> positionSnapshot = Map.of();

    public ProximityTracker(StreamerRegistry streamerRegistry, int range) {
        this.streamerRegistry = streamerRegistry;
        this.rangeSq = range * range;
    }

    public void tick(MinecraftServer server) {
        updateVoiceSnapshots(server);
        Collection<StreamerEntry> streamers = streamerRegistry.getActiveStreamers();
        // With no streamers left, each online viewer gets a hide message for every streamer it
        // saw. All three maps are then reset so the next diff starts empty.
        if (streamers.isEmpty()) {
            if (!visibilityMap.isEmpty()) {
                for (var entry : visibilityMap.entrySet()) {
                    class_3222 viewer = server.method_3760().method_14602(entry.getKey());
                    if (viewer == null) continue;
                    for (UUID streamerUuid : entry.getValue()) {
                        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(streamerUuid, "Unknown", false, List.of()));
                    }
                }
                visibilityMap.clear();
                viewerTrackTypes.clear();
                previousViewerNames.clear();
            }
            return;
        }

        // Each streamer gets an empty list up front, so one whose audience dropped to zero still
        // differs from its previous list and is notified.
        Map<UUID, List<String>> viewerMap = new HashMap<>();
        for (StreamerEntry streamer : streamers) {
            viewerMap.put(streamer.uuid(), new ArrayList<>());
        }

        for (class_3222 viewer : server.method_3760().method_14571()) {
            Set<UUID> nowVisible = new HashSet<>();
            for (StreamerEntry streamer : streamers) {
                if (streamer.uuid().equals(viewer.method_5667())) continue;
                // Viewers in a different world from the streamer are skipped whatever their
                // coordinates.
                if (streamer.player().method_51469() != viewer.method_51469()) continue;
                // With range 16, a viewer 10 units away gives 100 <= 256 and is visible; one 20
                // away gives 400 and is not.
                if (streamer.player().method_5858(viewer) <= rangeSq) {
                    nowVisible.add(streamer.uuid());

                    List<String> viewers = viewerMap.get(streamer.uuid());
                    if (viewers != null) {
                        viewers.add(viewer.method_5477().getString());
                    }
                }
            }

            Set<UUID> prev = visibilityMap.getOrDefault(viewer.method_5667(), Set.of());
            Map<UUID, List<String>> prevTypes = viewerTrackTypes.getOrDefault(viewer.method_5667(), Map.of());
            Map<UUID, List<String>> nowTypes = new HashMap<>();

            // Newly visible streamers trigger a show message, while already visible ones are
            // resent only if their track types differ from the last ones sent.
            for (UUID id : nowVisible) {
                StreamerEntry entry = findStreamer(streamers, id);
                if (entry != null) {
                    nowTypes.put(id, entry.trackTypes());
                    if (!prev.contains(id)) {
                        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(id, entry.name(), true, entry.trackTypes()));
                    } else if (!entry.trackTypes().equals(prevTypes.get(id))) {
                        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(id, entry.name(), true, entry.trackTypes()));
                    }
                }
            }

            // Streamers seen last tick but not now are hidden; one that has left the registry
            // falls back to "Unknown" with no track types.
            for (UUID id : prev) {
                if (!nowVisible.contains(id)) {
                    StreamerEntry entry = findStreamer(streamers, id);
                    String name = entry != null ? entry.name() : "Unknown";
                    List<String> types = entry != null ? entry.trackTypes() : List.of();
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(id, name, false, types));
                }
            }

            visibilityMap.put(viewer.method_5667(), nowVisible);
            viewerTrackTypes.put(viewer.method_5667(), nowTypes);
        }

        for (var entry : viewerMap.entrySet()) {
            UUID streamerUuid = entry.getKey();
            List<String> currentViewers = entry.getValue();
            // Sorting makes the comparison independent of player list order, so the same audience
            // in a new order sends nothing.
            Collections.sort(currentViewers);
            List<String> prevViewers = previousViewerNames.getOrDefault(streamerUuid, List.of());

            if (!currentViewers.equals(prevViewers)) {
                StreamerEntry streamer = findStreamer(streamers, streamerUuid);
                if (streamer != null) {
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(streamer.player(), new ViewersS2C(List.copyOf(currentViewers)));
                }
                previousViewerNames.put(streamerUuid, currentViewers);
            }
        }
    }

    /**
     * Forgets a departed player both as a viewer and as a streamer, without sending anything to
     * clients.
     */
    public void removePlayer(UUID playerUuid) {
        visibilityMap.remove(playerUuid);
        viewerTrackTypes.remove(playerUuid);
        previousViewerNames.remove(playerUuid);
    }

    /**
     * Each pair is checked once, since j starts at i + 1, and is added to both sets, so nearness
     * is symmetric; 10 players means 45 checks.
     */
    private void updateVoiceSnapshots(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        Map<UUID, float[]> pos = new HashMap<>();
        Map<UUID, Set<UUID>> near = new HashMap<>();
        for (class_3222 player : players) {
            pos.put(player.method_5667(), new float[]{(float) player.method_23317(), (float) player.method_23318(), (float) player.method_23321()});
            near.put(player.method_5667(), new HashSet<>());
        }
        for (int i = 0; i < players.size(); i++) {
            class_3222 playerA = players.get(i);
            for (int j = i + 1; j < players.size(); j++) {
                class_3222 playerB = players.get(j);
                if (playerA.method_51469() != playerB.method_51469()) continue;
                if (!(playerA.method_5858(playerB) <= rangeSq)) continue;
                near.get(playerA.method_5667()).add(playerB.method_5667());
                near.get(playerB.method_5667()).add(playerA.method_5667());
            }
        }
        Map<UUID, Set<UUID>> immutableNear = new HashMap<>();
        near.forEach((k, v) -> immutableNear.put(k, Set.copyOf(v)));
        this.proximitySnapshot = Map.copyOf(immutableNear);
        this.positionSnapshot = Map.copyOf(pos);
    }

    /**
     * Players near the sender in the last snapshot, or an empty set for an unknown sender.
     */
    public Set<UUID> voiceProximityRecipients(UUID sender) {
        return proximitySnapshot.getOrDefault(sender, Set.of());
    }

    public Set<UUID> voiceStreamBoundRecipients(UUID sender) {
        if (!streamerRegistry.isStreaming(sender)) return Set.of();
        return proximitySnapshot.getOrDefault(sender, Set.of());
    }

    /**
     * Last snapshot position as x, y, z floats, or null for a player absent from it.
     */
    public float[] voicePosition(UUID playerUuid) {
        return positionSnapshot.get(playerUuid);
    }

    private StreamerEntry findStreamer(Collection<StreamerEntry> streamers, UUID uuid) {
        for (StreamerEntry entry : streamers) {
            if (entry.uuid().equals(uuid)) return entry;
        }
        return null;
    }
}
