// Stand-in for Minecraft's AbstractClientPlayerEntity (net.minecraft.class_742) in the stand-in host, not the real thing.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player as the client world holds it. */
public abstract class class_742 extends class_1657 {
    private final class_638 world;
    private final GameProfile profile;

    protected class_742(class_638 world, GameProfile profile) {
        super(profile.name(), profile.id());
        this.world = world;
        this.profile = profile;
    }

    @Override
    public class_638 method_73183() {
        return world;
    }

    /** getGameProfile() */
    public GameProfile method_7334() {
        return profile;
    }

    /** getHeight(): a standing player's 1.8 blocks. */
    public float method_17682() {
        // Fixed in this stub; Minecraft's player height changes with pose.
        return 1.8f;
    }
}
