// Stand-in for Minecraft's PlayerManager (net.minecraft.class_3324) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public class_3324() {}

    /** getPlayerList() */
    public List<class_3222> method_14571() {
        return Collections.unmodifiableList(players);
    }

    /** getCurrentPlayerCount() */
    public int method_14574() {
        return players.size();
    }

    /** getPlayer(uuid) */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(uuid)) return p;
        }
        return null;
    }

    /** Host side: a player connected / disconnected. */
    public void add(class_3222 player) {
        players.add(player);
    }

    public void remove(class_3222 player) {
        players.remove(player);
    }
}
