// Stand-in for Minecraft's PlayerListEntry (net.minecraft.class_640) in the stand-in host, not the real thing.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public final class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile() */
    public GameProfile method_2966() {
        return profile;
    }
}
