// Stand-in for Minecraft's ClientConnection (net.minecraft.class_2535) in the stand-in host, not the real thing.
package net.minecraft;

import java.net.SocketAddress;

public final class class_2535 {
    private final SocketAddress address;

    /** Host side: a connection to the server at address. */
    public class_2535(SocketAddress address) {
        this.address = address;
    }

    /** getAddress() */
    public SocketAddress method_10755() {
        return address;
    }
}
