// Stand-in for Minecraft's ServerCommandSource (net.minecraft.class_2168) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import standin.Out;

/** Feedback is printed as [feedback] lines and errors as [error] lines. */
public final class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    /** Host side: a console source (player null) or a player's source, with its permission level. */
    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    /** hasPermissionLevel(level) */
    public boolean method_9259(int required) {
        return level >= required;
    }

    /** sendFeedback(text, broadcastToOps) */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; in Minecraft, true also sends it to operators.
        Out.lines("[feedback]", feedback.get().getString());
    }

    /** sendError(text) */
    public void method_9213(class_2561 error) {
        Out.lines("[error]", error.getString());
    }

    /** getPlayer(): null for the console. */
    public class_3222 method_44023() {
        return player;
    }

    /** getServer() */
    public MinecraftServer method_9211() {
        return server;
    }
}
