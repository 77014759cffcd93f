package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import livekit.proto.RoomProto;

/**
 * Fans each LiveKit {@link RoomProto.RoomEvent} out to every registered
 * {@link RoomEventListener}, in registration order.
 *
 * <p>Listeners are registered while the media layer is built and events are
 * dispatched from the thread that polls {@link FfiClient#pollEvents()}, so
 * the list is copy-on-write.
 */
public final class RoomEventDispatcher {

    /** Receives every room event of the connected room. */
    public interface RoomEventListener {
        void onRoomEvent(RoomProto.RoomEvent event);
    }

    /**
     * Dispatch iterates a snapshot, so an add or clear during dispatch takes effect from the next
     * event and never throws ConcurrentModificationException.
     */
    private final List<RoomEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(RoomEventListener listener) {
        listeners.add(listener);
    }

    /**
     * After this, later events reach no one until listeners are added again.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /** Deliver {@code event} to each listener; a listener that throws is logged and skipped. */
    public void dispatch(RoomProto.RoomEvent event) {
        for (RoomEventListener listener : listeners) {
            try {
                listener.onRoomEvent(event);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Room event listener {} failed",
                        listener.getClass().getSimpleName(), e);
            }
        }
    }
}
