// Stand-in for Fabric API's ServerPlayNetworking (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking) in the stand-in host, not the real thing.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

import standin.Wire;

/**
 * Server receivers by payload type; send() puts the payload through its registered codec and queues
 * it for the player's client.
 */
public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, BiConsumer<?, Context>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** What a receiver learns besides the payload: the player who sent it. */
    public record Context(class_3222 player) {}

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, BiConsumer<T, Context> receiver) {
        if (PayloadTypeRegistry.playC2S().codec(type) == null) {
            throw new IllegalArgumentException("No C2S codec is registered for payload type " + type);
        }
        // A later receiver for the same type replaces the earlier one here; Fabric API keeps the
        // first and returns false.
        RECEIVERS.put(type, receiver);
    }

    public static void send(class_3222 player, class_8710 payload) {
        Wire.sendToClient(player, payload);
    }

    /** Whether the player's client said it can receive this payload type. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return player.field_13987.clientChannels().contains(type);
    }

    /** Host side: runs the receiver for the payload's type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_3222 player, class_8710 payload) {
        BiConsumer<class_8710, Context> receiver = (BiConsumer<class_8710, Context>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) {
            return false;
        }
        receiver.accept(payload, new Context(player));
        return true;
    }
}
