package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named table of the native LiveKit handles the mod owns ("room",
 * "local-participant", "participant-&lt;identity&gt;", "screen-video-track", ...).
 *
 * <p>A handle looked up under a key that was never registered (or was
 * removed) reads as 0, the FFI's invalid handle, which callers treat as
 * "not there". Handles are released through {@link FfiClient#dropHandle}.
 *
 * <p>Thread-safety: every method is synchronized; entries are registered
 * from the tick thread, from FFI callbacks and from capture threads.
 */
public final class HandleRegistry {

    /** Kind of native object a handle refers to; kept for logging. */
    public enum HandleType {
        ROOM,
        LOCAL_PARTICIPANT,
        PARTICIPANT,
        TRACK,
        TRACK_PUBLICATION,
        VIDEO_SOURCE,
        AUDIO_SOURCE,
        VIDEO_STREAM,
        AUDIO_STREAM
    }

    /**
     * The type is only used in log messages; lookups go by key alone.
     */
    private record Entry(long handle, HandleType type) {}

    /**
     * Insertion-ordered, so {@link #dropAll()} can release the newest handles first (publications
     * and tracks before the sources and room they were made from).
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Register {@code handle} under {@code key}. An entry already under the key is replaced
     * without being dropped; callers that re-register a key drop the old handle first.
     */
    public synchronized void register(String key, long handle, HandleType type) {
        // Re-registering a key keeps its original position in the insertion order, so dropAll
        // still releases it where the first registration put it.
        Entry previous = entries.put(key, new Entry(handle, type));
        // Registering the same handle again under the same key is not logged.
        if (previous != null && previous.handle() != handle) {
            DorlaLixClient.LOGGER.debug("Handle '{}' replaced ({} -> {})", key, previous.handle(), handle);
        }
    }

    /** @return the handle registered under {@code key}, or 0 if none. */
    public synchronized long get(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.handle() : 0L;
    }

    /** @return true if {@code handle} is registered under any key. */
    public synchronized boolean containsHandle(long handle) {
        // Scans every entry, so the cost grows with the size of the table.
        return entries.values().stream().anyMatch(entry -> entry.handle() == handle);
    }

    /**
     * Forget the handle under {@code key} without releasing it; the caller now owns it.
     *
     * @return the removed handle, or 0 if none was registered
     */
    public synchronized long remove(String key) {
        Entry entry = entries.remove(key);
        return entry != null ? entry.handle() : 0L;
    }

    /** Forget the handle under {@code key} and release it. Unknown keys are ignored. */
    public synchronized void removeAndDrop(String key) {
        Entry entry = entries.remove(key);
        if (entry != null) {
            drop(key, entry);
        }
    }

    /** Release every registered handle, newest first, and clear the table. */
    public synchronized void dropAll() {
        // The table is emptied before any handle is released, so even a drop that ends in an Error
        // leaves no stale entries behind.
        List<Map.Entry<String, Entry>> all = new ArrayList<>(entries.entrySet());
        entries.clear();
        // Walks the insertion order backwards. For example, with room, source and track registered
        // in that order, the track is dropped first and the room last.
        for (int i = all.size() - 1; i >= 0; i--) {
            drop(all.get(i).getKey(), all.get(i).getValue());
        }
        if (!all.isEmpty()) {
            DorlaLixClient.LOGGER.info("Dropped {} LiveKit handles", all.size());
        }
    }

    private static void drop(String key, Entry entry) {
        // After FfiClient.dispose the native side has already freed everything; calling into it
        // again would touch a shut-down library.
        FfiClient ffi = FfiClient.get();
        // The entry is already out of the table at this point, so a handle skipped here is neither
        // tracked nor released.
        if (ffi == null || !FfiClient.isInitialized()) {
            DorlaLixClient.LOGGER.debug("Handle '{}' ({}) not dropped: FFI not initialized", key, entry.type());
            return;
        }
        try {
            ffi.dropHandle(entry.handle());
        } catch (Exception e) {
            // One failed drop must not keep the remaining handles of dropAll from being released.
            DorlaLixClient.LOGGER.warn("Failed to drop handle '{}' ({} {}): {}",
                    key, entry.type(), entry.handle(), e.getMessage());
        }
    }
}
