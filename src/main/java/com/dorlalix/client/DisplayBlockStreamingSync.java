package com.dorlalix.client;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Client-side housekeeping for display block streaming.
 *
 * Responsibilities:
 *   1. Detect orphaned streaming state (block entity gone, no track binding or texture is gone)
 *   2. Send server notifications when a block is no longer streaming
 *   3. Monitor auto-connect state: if a bound track's texture disappears, move the
 *      block into a "pending rebind" state instead of disconnecting it
 *   4. Auto-rebind when a track with the same id appears again, or give up after a timeout
 *
 * This is a periodic check (every 2 seconds), not per-frame.
 * The heavy lifting (actual rendering) happens in {@code DisplayBlockRenderer}.
 */
public final class DisplayBlockStreamingSync {

    /** Track which display blocks we believe are streaming (server-acknowledged). */
    private static final Set<class_2338> streamingPositions = new HashSet<>();

    /**
     * Pending auto-rebinds: display blocks that had a track bound but lost connection
     * because the texture disappeared. Waiting for a track with the same id to appear.
     */
    private static final Map<class_2338, PendingRebind> pendingRebind = new HashMap<>();

    private static int tickCounter = 0;
    /**
     * Forty client ticks at the standard 20 ticks per second is two seconds.
     */
    private static final int CHECK_INTERVAL = 40; // every 2 seconds

    /** Max ticks to wait for a rebind before giving up (60 seconds). */
    private static final int REBIND_TIMEOUT_TICKS = 1200;

    /**
     * startTick is a globalTick value, not a world time, so it resets with reset().
     */
    private record PendingRebind(String trackId, int startTick) {}

    /** Global tick counter for timeout tracking. */
    private static int globalTick = 0;

    private DisplayBlockStreamingSync() {}

    /**
     * Mark a display block as actively streaming (call after server confirms).
     */
    public static void markStreaming(class_2338 pos) {
        // The position is stored as an immutable copy so a mutable position passed in cannot later
        // change the set's key.
        streamingPositions.add(pos.method_10062());
        // Clear any pending rebind — we're actively connected now
        pendingRebind.remove(pos);
    }

    /**
     * Mark a display block as stopped (call after server confirms removal).
     */
    public static void markNotStreaming(class_2338 pos) {
        streamingPositions.remove(pos);
        pendingRebind.remove(pos);
    }

    /**
     * Client tick handler — checks for orphaned display blocks and pending rebinds.
     *
     * @param client The Minecraft client instance.
     */
    public static void tick(class_310 client) {
        // No world loaded: neither counter advances, so rebind timeouts pause while not in a
        // world.
        if (client.field_1687 == null) return;

        globalTick++;
        tickCounter++;
        // Phases run only on every fortieth ticked call; globalTick still advances every call so
        // timeouts stay in ticks.
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        // ── Phase 1: Check streaming display blocks for orphaned state ──
        Iterator<class_2338> it = streamingPositions.iterator();
        while (it.hasNext()) {
            class_2338 pos = it.next();

            // A position whose chunk is not loaded also returns no display block here and is
            // treated as removed.
            if (!(client.field_1687.method_8321(pos) instanceof DisplayBlockEntity displayBE)) {
                // Display block was removed — notify the server that it stopped streaming
                it.remove();
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayStreamingC2S(pos, false, null));
                continue;
            }

            String trackId = displayBE.getBoundTrackId();
            // getTexture returns -1 when no texture exists for the id.
            if (trackId == null || StreamTextureManager.getTexture(trackId) == -1) {
                // No track bound or texture is gone
                if (trackId != null && displayBE.isAutoConnect()) {
                    // Auto-connect: don't notify the server yet; wait for the track
                    // to reappear via the pending rebind mechanism below.
                    it.remove();
                    // Removal goes through the iterator first, then the entry moves to
                    // pendingRebind; the server still believes the block is streaming until
                    // timeout or rebind.
                    pendingRebind.put(pos.method_10062(), new PendingRebind(trackId, globalTick));
                } else {
                    // Manual bind or no track — fully disconnect
                    it.remove();
                    DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayStreamingC2S(pos, false, null));
                }
            }
        }

        // ── Phase 2: Check pending rebinds for new tracks ──
        var rebindIt = pendingRebind.entrySet().iterator();
        while (rebindIt.hasNext()) {
            var entry = rebindIt.next();
            class_2338 pos = entry.getKey();
            PendingRebind pending = entry.getValue();

            // Timeout: give up after REBIND_TIMEOUT_TICKS and tell the server
            // the block is no longer streaming.
            if (globalTick - pending.startTick > REBIND_TIMEOUT_TICKS) {
                rebindIt.remove();
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayStreamingC2S(pos, false, null));
                continue;
            }

            // Check if the same track id has reappeared
            if (StreamTextureManager.getTexture(pending.trackId) != -1) {
                rebindIt.remove();
                // Re-adding to the set is client-side bookkeeping; the notification below tells
                // the server the block streams again with the same id.
                streamingPositions.add(pos.method_10062());
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayStreamingC2S(pos, true, pending.trackId));
            }
        }
    }

    /**
     * Reset all streaming state (call on disconnect).
     */
    public static void reset() {
        // Both counters are zeroed so a new session starts with a full interval and no inherited
        // timeout ages.
        streamingPositions.clear();
        pendingRebind.clear();
        tickCounter = 0;
        globalTick = 0;
    }
}
