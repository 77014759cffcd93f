package com.dorlalix.voice.server;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Per-player voice session held by the relay: the session secret, the last
 * seen UDP source address, and the last-seen timestamp used for timeout sweeps.
 */
public final class VoiceSession {

    private final UUID playerUuid;
    private final byte[] secret;
    /**
     * These fields are volatile because they are written by the receive thread and read by the
     * sweep and routing paths.
     */
    private volatile InetSocketAddress remoteAddress;
    private volatile long lastSeenNanos;

    /**
     * Creation time counts as last-seen, though sweeps only expire sessions that are bound.
     */
    public VoiceSession(UUID playerUuid, byte[] secret, long nowNanos) {
        this.playerUuid = playerUuid;
        this.secret = secret;
        this.lastSeenNanos = nowNanos;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public byte[] secret() {
        // This returns the live array, not a copy; callers must not modify it.
        return secret;
    }

    public InetSocketAddress remoteAddress() {
        return remoteAddress;
    }

    /** Bind (or migrate to) a newly-observed source address. */
    public void bind(InetSocketAddress address) {
        // The last successfully decrypted source wins; there is no check beyond that.
        this.remoteAddress = address;
    }

    public boolean isBound() {
        return remoteAddress != null;
    }

    public long lastSeenNanos() {
        return lastSeenNanos;
    }

    /** Record liveness for a successfully-authenticated datagram. */
    public void touch(long nowNanos) {
        this.lastSeenNanos = nowNanos;
    }
}
