// Part of the stand-in host (not Minecraft): the integrated server with one world.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The server, its world and its player list. Actions: {@code console /<command>} (console source,
 * level 4), {@code /<command>} (the player), {@code op <0-4>}, {@code reload}; the client's {@code join} /
 * {@code leave} call {@link #connect} and {@link #disconnect} (the player "Dev" enters / leaves the
 * player list).
 */
public final class ServerSide implements Host.Side {
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 world = new class_3218(server);
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private class_3222 player;
    private int opLevel;

    public ServerSide(Host host) {
        host.addSide(this);
        host.action("console", args -> command(args, new class_2168(server, null, 4)));
        host.action("/", args -> {
            if (player == null) {
                Out.lines("[error]", "No player is connected (join first)");
                return;
            }
            command(args, new class_2168(server, player, player.permissionLevel()));
        });
        host.action("op", this::op);
        host.action("reload", args -> reload());
    }

    public MinecraftServer server() { return server; }

    public class_3218 world() { return world; }

    /** The connected player, or null. */
    public class_3222 player() { return player; }

    /** Registers the commands and fires SERVER_STARTED. */
    public void start() {
        // This stub passes null for the registry access and the registration environment, unlike
        // Fabric, which gives commands a real CommandRegistryAccess and environment. It also fires
        // SERVER_STARTED without SERVER_STARTING first.
        CommandRegistrationCallback.EVENT.invoke(callback -> callback.register(dispatcher, null, null));
        ServerLifecycleEvents.SERVER_STARTED.invoke(listener -> listener.accept(server));
        Host.LOGGER.info("Stand-in server started");
    }

    private void command(String line, class_2168 source) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            Host.LOGGER.error("Command failed: /{}", input, e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    private void op(String args) {
        int level = Host.number(args, 0, 4);
        opLevel = level;
        if (player != null) player.setPermissionLevel(level);
    }

    /**
     * The world's chunks are saved and loaded again, as when the server restarts: every block
     * entity is saved and read back, and given its world. Chunks near a player stay loaded, so
     * the player leaves first.
     */
    private void reload() {
        if (player != null) throw new IllegalStateException("chunks near a player stay loaded (leave first)");
        world.reloadChunks();
        Host.LOGGER.info("The stand-in server saved and loaded its chunks again ({} block entities)", world.blockEntities().size());
    }

    /** The server's part of a join: the player enters the player list with the current op level. */
    public class_3222 connect(String name) {
        if (player != null) throw new IllegalStateException(player.method_5477().getString() + " is already connected");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new class_3222(world, name, uuid);
        player.setPermissionLevel(opLevel);
        server.method_3760().add(player);
        Host.LOGGER.info("{} joined the stand-in server", name);
        return player;
    }

    /** The server's part of a leave: DISCONNECT, then the player leaves the player list. */
    public void disconnect() {
        if (player == null) throw new IllegalStateException("No player is connected");
        class_3222 leaving = player;
        ServerPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.accept(leaving.field_13987, server));
        server.method_3760().remove(leaving);
        player = null;
        Host.LOGGER.info("{} left the stand-in server", leaving.method_5477().getString());
    }

    @Override
    public void tickEvents() {
        world.tick();
        // This stub fires only END_SERVER_TICK here. Fabric also fires START_SERVER_TICK before
        // each server tick.
        ServerTickEvents.END_SERVER_TICK.invoke(listener -> listener.accept(server));
    }

    /** Received payloads (their receivers run on this thread), then the tasks given to server.execute. */
    @Override
    public void runQueued() {
        Wire.Delivery d;
        while ((d = Wire.TO_SERVER.poll()) != null) {
            if (server.method_3760().method_14571().contains(d.player()) && !ServerPlayNetworking.deliver(d.player(), d.payload())) {
                Host.LOGGER.debug("No server receiver for {}", d.payload().method_56479());
            }
        }
        server.runTasks();
    }

    /** Finishes the queued work, fires SERVER_STOPPING, then disconnects the player as the game does. */
    @Override
    public void stop() {
        runQueued();
        ServerLifecycleEvents.SERVER_STOPPING.invoke(listener -> listener.accept(server));
        if (player != null) disconnect();
        Host.LOGGER.info("Stand-in server stopped");
    }
}
