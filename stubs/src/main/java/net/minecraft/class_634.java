// Stand-in for Minecraft's ClientPlayNetworkHandler (net.minecraft.class_634) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.Mixins;

/** The client's side of a connection: its player list, and where payloads to the server go. */
public final class class_634 {
    private final class_2535 connection;
    private final Consumer<class_8710> toServer;
    private final List<class_640> playerList = new CopyOnWriteArrayList<>();

    /** Host side: a connection; payloads the client sends are handed to toServer. */
    public class_634(class_2535 connection, Consumer<class_8710> toServer) {
        this.connection = connection;
        this.toServer = toServer;
    }

    /** onGameJoin(packet): the vanilla join handling has nothing to do here; mixin handlers naming it run around it. */
    public void method_11120(class_2678 packet) {
        Mixins.fire(class_634.class, "method_11120", Mixins.HEAD, packet);
        Mixins.fire(class_634.class, "method_11120", Mixins.TAIL, packet);
    }

    /** getPlayerList() */
    public Collection<class_640> method_2880() {
        return playerList;
    }

    /** getConnection() */
    public class_2535 method_48296() {
        return connection;
    }

    /** Host side: the payload goes to the server (ClientPlayNetworking.send). */
    public void sendPayload(class_8710 payload) {
        toServer.accept(payload);
    }

    /** Host side: a player is listed (as the server's player list packets would do). */
    public void addPlayer(class_640 entry) {
        // The same profile can be listed twice in this stub, unlike Minecraft, which keys its
        // player list by UUID.
        playerList.add(entry);
    }
}
