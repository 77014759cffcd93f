// Stand-in for Minecraft's ServerPlayerEntity (net.minecraft.class_3222) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.UUID;

public final class class_3222 extends class_1657 {
    private final class_3218 world;
    /** networkHandler */
    public final class_3244 field_13987;
    private int permissionLevel;

    public class_3222(class_3218 world, String name, UUID uuid) {
        super(name, uuid);
        this.world = world;
        this.field_13987 = new class_3244(this);
    }

    /** getEntityWorld(): the server world the player is in. */
    public class_3218 method_51469() {
        return world;
    }

    /** getEntityWorld() */
    @Override
    public class_3218 method_73183() {
        return world;
    }

    /** Host side: the operator level (0-4) the server gives this player. */
    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }
}
