/*
 * Immutable session-log entries built only through the static factories, each of which assigns a
 * fresh random UUID as the id, takes the timestamp string from the caller and fills just the
 * fields its kind uses. Empty kinds lists and empty OS strings are normalized to null, so readers
 * see one absent form rather than two.
 */
package com.dorlalix.session;

import java.util.List;
import java.util.UUID;

/**
 * A single append-only entry in the local session log. Every event kind (session start,
 * end, disconnect-end, support click, support close) is stored as one of these.
 *
 * <p>{@link Type} is the wire/event kind; fields unused by a given kind are left null.
 */
public record SessionEvent(
    String id,
    String ts,
    Type type,
    String playerUuid,
    String playerName,
    List<String> kinds,
    String os,
    String osVersion,
    String osArch,
    Boolean viewing,
    Integer viewSeconds
) {

    public enum Type {
        SESSION_START("session_start"),
        SESSION_END("session_end"),
        DISCONNECT_END("disconnect_end"),
        SUPPORT_CLICK("support_click"),
        SUPPORT_CLOSE("support_close");

        /**
         * Lowercase form carried by each constant, distinct from name(): SUPPORT_CLOSE.name() is
         * "SUPPORT_CLOSE" but its wireName is "support_close".
         */
        public final String wireName;

        Type(String wireName) {
            this.wireName = wireName;
        }
    }

    /**
     * An empty kinds list is stored as null, exactly like a null one; viewing and viewSeconds are
     * always null here.
     */
    public static SessionEvent start(String playerUuid, String playerName, List<String> kinds, String ts, String os, String osVersion, String osArch) {
        return new SessionEvent(
            UUID.randomUUID().toString(), ts, Type.SESSION_START, playerUuid, playerName,
            kinds == null || kinds.isEmpty() ? null : kinds,
            nullIfEmpty(os), nullIfEmpty(osVersion), nullIfEmpty(osArch),
            null, null
        );
    }

    /**
     * The disconnect flag picks the type: true gives DISCONNECT_END, false gives SESSION_END.
     */
    public static SessionEvent end(String playerUuid, String playerName, String ts, boolean disconnect) {
        return new SessionEvent(
            UUID.randomUUID().toString(), ts, disconnect ? Type.DISCONNECT_END : Type.SESSION_END,
            playerUuid, playerName, null, null, null, null, null, null
        );
    }

    public static SessionEvent supportClick(String playerUuid, String playerName, List<String> kinds, boolean viewing, String ts) {
        return new SessionEvent(
            UUID.randomUUID().toString(), ts, Type.SUPPORT_CLICK, playerUuid, playerName,
            kinds == null || kinds.isEmpty() ? null : kinds,
            null, null, null, viewing, null
        );
    }

    /**
     * The int is boxed, so a zero-second view is kept as 0 rather than null.
     */
    public static SessionEvent supportClose(String playerUuid, String playerName, int viewSeconds, String ts) {
        return new SessionEvent(
            UUID.randomUUID().toString(), ts, Type.SUPPORT_CLOSE, playerUuid, playerName,
            null, null, null, null, null, viewSeconds
        );
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
