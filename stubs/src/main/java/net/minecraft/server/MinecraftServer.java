// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer) in the stand-in host, not the real thing.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_3324;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tasks given to execute() from any thread wait for the host's tick loop (the server thread). */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.server");
    private final class_3324 playerManager = new class_3324();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer() {}

    /** getServerIp(): the stand-in server has no configured address. */
    public String method_3819() {
        return null;
    }

    /** getServerPort(): the default port. */
    public int method_3756() {
        return 25565;
    }

    /** getPlayerManager() */
    public class_3324 method_3760() {
        return playerManager;
    }

    public void execute(Runnable task) {
        // Always queued in this stub, unlike Minecraft, which runs the task at once when already
        // on the server thread.
        tasks.add(task);
    }

    /** Host side: runs queued tasks, including ones they queue, until none is left; a failing task is logged. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
    }
}
