// Stand-in for Fabric API's ClientPlayNetworking (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

/** Client receivers by payload type; send() hands the payload to the client's connection. */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, BiConsumer<?, Context>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** What a receiver learns besides the payload: the client. */
    public record Context(class_310 client) {}

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, BiConsumer<T, Context> receiver) {
        if (PayloadTypeRegistry.playS2C().codec(type) == null) {
            throw new IllegalArgumentException("No S2C codec is registered for payload type " + type);
        }
        // Fabric keeps the first receiver and returns false for a second; this stub replaces it
        // and returns nothing.
        RECEIVERS.put(type, receiver);
    }

    /** Sends through the client's network handler, as the game does; with none, there is no connection. */
    public static void send(class_8710 payload) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        handler.sendPayload(payload);
    }

    /** Host side: the payload types with a receiver, which the client tells a modded server it can receive. */
    public static Set<class_8710.class_9154<?>> receiverTypes() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Host side: runs the receiver for the payload's type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_8710 payload) {
        BiConsumer<class_8710, Context> receiver = (BiConsumer<class_8710, Context>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) {
            return false;
        }
        receiver.accept(payload, new Context(class_310.method_1551()));
        return true;
    }
}
