// Stand-in for Minecraft's PlayerEntityRenderState (net.minecraft.class_10055) in the stand-in host, not the real thing.
package net.minecraft;

/** What a player renderer knows of the player it draws. */
public class class_10055 {
    /** The drawn entity's id. */
    public int field_53528;
}
