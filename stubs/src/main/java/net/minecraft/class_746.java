// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.class_746) in the stand-in host, not the real thing.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import standin.Out;

/** The client's own player; messages sent to it are printed as [chat] lines. */
public final class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** sendMessage(message, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        // Ignores overlay, unlike Minecraft, which shows overlay messages on the action bar.
        Out.lines("[chat]", message.getString());
    }
}
