package com.dorlalix.client.capture;

/** Lifecycle state of a stream publisher. */
public enum PublisherState {
    /**
     * Starting state before a publish begins.
     */
    IDLE,
    STARTING,
    ACTIVE,
    STOPPING,
    FAILED
}
