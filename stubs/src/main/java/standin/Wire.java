// Part of the stand-in host (not Minecraft): the connection between the server and the client.
package standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Payloads travel as the game sends them: encoded with the codec registered for their type and
 * direction, decoded again, and queued for the receiving side's tick loop.
 */
public final class Wire {
    /** A payload on its way, with the player whose connection carries it. */
    public record Delivery(class_3222 player, class_8710 payload) {}

    /** Server to client; drained by the client side's tick loop. */
    public static final Queue<Delivery> TO_CLIENT = new ConcurrentLinkedQueue<>();
    /** Client to server; drained by the server side's tick loop. */
    public static final Queue<Delivery> TO_SERVER = new ConcurrentLinkedQueue<>();

    private Wire() {}

    public static void sendToClient(class_3222 player, class_8710 payload) {
        class_8710 received = roundTrip(PayloadTypeRegistry.playS2C(), payload);
        Out.lines("[s2c]", received.toString());
        TO_CLIENT.add(new Delivery(player, received));
    }

    public static void sendToServer(class_3222 player, class_8710 payload) {
        TO_SERVER.add(new Delivery(player, roundTrip(PayloadTypeRegistry.playC2S(), payload)));
    }

    /** Encodes the payload into a byte buffer and decodes it again; every written byte must be read back. */
    @SuppressWarnings("unchecked")
    public static class_8710 roundTrip(PayloadTypeRegistry<class_9129> registry, class_8710 payload) {
        class_9139<class_9129, class_8710> codec =
                (class_9139<class_9129, class_8710>) (class_9139<?, ?>) registry.codec(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479() + " has no registered codec");
        }
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        class_8710 decoded = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.method_56479() + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
