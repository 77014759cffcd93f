package com.dorlalix.client.capture;

/** Lifecycle state of a stream receiver. */
public enum ReceiverState {
    /**
     * Joined, with no media yet.
     */
    SUBSCRIBED,   // joined, no media yet
    RECEIVING,    // frames actively arriving
    STALLED,      // was receiving, then stalled
    ENDED         // subscription torn down
}
