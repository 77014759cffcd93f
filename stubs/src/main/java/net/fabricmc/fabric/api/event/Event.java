// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners in registration order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public Event() {}

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: calls every listener, in registration order. */
    public void invoke(Consumer<T> call) {
        listeners.forEach(call);
    }
}
