// Stand-in for Minecraft's ServerPlayNetworkHandler (net.minecraft.class_3244) in the stand-in host, not the real thing.
package net.minecraft;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3244 {
    private final class_3222 player;
    private final Set<class_8710.class_9154<?>> clientChannels = ConcurrentHashMap.newKeySet();

    class_3244(class_3222 player) {
        this.player = player;
    }

    /** getPlayer() */
    public class_3222 method_32311() {
        return player;
    }

    /** getConnectionAddress(): the client runs in the same JVM, seen as loopback. */
    public SocketAddress method_48107() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    }

    /** Host side: the payload types the connected client said it can receive (none until a client registers them). */
    public Set<class_8710.class_9154<?>> clientChannels() {
        return clientChannels;
    }
}
