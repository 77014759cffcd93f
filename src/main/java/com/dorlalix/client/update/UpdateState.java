/*
 * Holds the process-wide result of the latest update check, plus one-shot notification flags, all
 * as static fields. populate records the latest version, URL and check time, then derives a Status
 * that isOutdated and the getters read back. The toast flag is only ever set, while the chat flag
 * is set by markChatShown and cleared by resetForNewJoin. Updates are synchronized, and the fields
 * are volatile so that the unsynchronized isOutdated still sees the latest status.
 */
package com.dorlalix.client.update;

import com.dorlalix.DorlaLixConstants;

import java.time.Instant;

/**
 * In-process state of the latest update check, plus flags tracking whether
 * the update notifications have already been shown.
 */
public final class UpdateState {

    public enum Status {
        UNKNOWN,         // check has not completed yet
        UP_TO_DATE,
        OUTDATED,        // newer version available, but not required
        UPDATE_REQUIRED  // update flagged as required
    }

    /**
     * Starts as UNKNOWN, so isOutdated returns false until populate has run.
     */
    private static volatile Status status = Status.UNKNOWN;
    private static volatile String latestVersion = null;
    private static volatile String releaseUrl = null;
    private static volatile Instant lastChecked = null;
    private static volatile boolean toastShownThisSession = false;
    private static volatile boolean chatShownForCurrentJoin = false;

    private UpdateState() {}

    /**
     * Populate from the result of an update check and derive the status
     * against the installed version.
     */
    public static synchronized void populate(String latest, String url, boolean updateRequired) {
        latestVersion = latest;
        releaseUrl = url;
        lastChecked = Instant.now();
        // The required flag takes precedence over the version comparison. A null latest with the
        // flag unset yields UP_TO_DATE.
        if (updateRequired) {
            status = Status.UPDATE_REQUIRED;
        } else if (latest != null && isNewer(latest, DorlaLixConstants.MOD_VERSION)) {
            status = Status.OUTDATED;
        } else {
            status = Status.UP_TO_DATE;
        }
    }

    public static boolean isOutdated() {
        return status == Status.OUTDATED || status == Status.UPDATE_REQUIRED;
    }

    public static synchronized Status getStatus() { return status; }
    public static synchronized String getLatestVersion() { return latestVersion; }
    public static synchronized String getReleaseUrl() { return releaseUrl; }
    public static synchronized Instant getLastChecked() { return lastChecked; }

    public static synchronized boolean isToastShownThisSession() { return toastShownThisSession; }
    public static synchronized void markToastShown() { toastShownThisSession = true; }

    public static synchronized boolean isChatShownForCurrentJoin() { return chatShownForCurrentJoin; }
    public static synchronized void markChatShown() { chatShownForCurrentJoin = true; }
    public static synchronized void resetForNewJoin() { chatShownForCurrentJoin = false; }

    /** Dotted-numeric comparison: returns true iff candidate > current. */
    private static boolean isNewer(String candidate, String current) {
        // Parts are compared left to right, and missing parts count as zero. For example, "1.10"
        // against "1.9.2" ties at 1, then 10 > 9 gives true. "1.2" against "1.2.0" ties on every
        // part and gives false.
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int va = i < a.length ? parseOrZero(a[i]) : 0;
            int vb = i < b.length ? parseOrZero(b[i]) : 0;
            if (va != vb) return va > vb;
        }
        return false;
    }

    private static int parseOrZero(String s) {
        try {
            // Everything from the first non-digit onward is removed, so "3-beta" parses as 3.
            // "rc1" becomes empty, which throws NumberFormatException and yields 0.
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
