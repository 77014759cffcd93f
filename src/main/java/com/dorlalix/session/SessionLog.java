package com.dorlalix.session;

import com.dorlalix.DorlaLix;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Server-side recorder that writes player session events to {@link SessionLogStore}.
 * Tracks one open session per player so that an end is only recorded after a matching
 * {@link #recordStart}.
 *
 * <p>Thread-safety: all mutation goes through synchronized methods.
 */
public class SessionLog {

    private final SessionLogStore store;
    private final ConcurrentMap<UUID, OpenSession> openByPlayer = new ConcurrentHashMap<>();

    public SessionLog(SessionLogStore store) {
        this.store = store;
    }

    /** Records session_start, unless the player already has an open session. */
    public synchronized void recordStart(UUID playerUuid, String playerName, List<String> kinds, String os, String osVersion, String osArch) {
        // Only one open session per player is kept; a second start while one is open writes
        // nothing and keeps the first start's name.
        if (openByPlayer.containsKey(playerUuid)) {
            // Guard against a double start for the same player.
            return;
        }
        SessionEvent ev = SessionEvent.start(playerUuid.toString(), playerName, kinds, Instant.now().toString(), os, osVersion, osArch);
        // The event is appended before the player is marked open, so if the append throws, no open
        // session is left behind that would later produce an end with no start.
        store.appendEvent(ev);
        openByPlayer.put(playerUuid, new OpenSession(ev.id(), playerName));
        DorlaLix.LOGGER.debug("[SessionLog] start recorded id={}", ev.id());
    }

    /** Records session_end for the player's open session. */
    public synchronized void recordEnd(UUID playerUuid, String playerName) {
        recordEndInternal(playerUuid, playerName, false);
    }

    /** Records disconnect_end for the player's open session. */
    public synchronized void recordDisconnect(UUID playerUuid, String playerName) {
        recordEndInternal(playerUuid, playerName, true);
    }

    private void recordEndInternal(UUID playerUuid, String playerName, boolean disconnect) {
        // Removing before writing means a second end or disconnect for the same session finds
        // nothing and is skipped, so each start gets at most one closing event.
        OpenSession open = openByPlayer.remove(playerUuid);
        if (open == null) {
            // No matching start means there's nothing to close out. Skip.
            return;
        }
        // The name passed in wins; the name captured at start is used only when the caller passes
        // null.
        String name = playerName != null ? playerName : open.playerName;
        SessionEvent ev = SessionEvent.end(playerUuid.toString(), name, Instant.now().toString(), disconnect);
        store.appendEvent(ev);
        DorlaLix.LOGGER.debug("[SessionLog] {} recorded id={}", disconnect ? "disconnect_end" : "end", ev.id());
    }

    /** Records support_click. */
    public synchronized void recordSupportClick(UUID playerUuid, String playerName, List<String> kinds, boolean viewing) {
        // Support events are not tied to an open session and are written even when the player has
        // no recorded start.
        SessionEvent ev = SessionEvent.supportClick(playerUuid.toString(), playerName, kinds, viewing, Instant.now().toString());
        store.appendEvent(ev);
        DorlaLix.LOGGER.debug("[SessionLog] support_click recorded id={}", ev.id());
    }

    /** Records support_close with the final view duration. */
    public synchronized void recordSupportClose(UUID playerUuid, String playerName, int viewSeconds) {
        SessionEvent ev = SessionEvent.supportClose(playerUuid.toString(), playerName, viewSeconds, Instant.now().toString());
        store.appendEvent(ev);
        DorlaLix.LOGGER.debug("[SessionLog] support_close recorded id={}", ev.id());
    }

    public SessionLogStore getStore() {
        return store;
    }

    private record OpenSession(String startEventId, String playerName) {}
}
