// Part of the stand-in host (not Minecraft): the program that plays loader, server and client in one JVM.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one action per line from standard input ({@code #} starts a comment); the end of input
 * is {@code stop}. Each side (the server, the client) registers its actions and takes part
 * in every tick: first all sides' tick events, then all sides' queued tasks and payloads.
 */
public final class Host {
    static final Logger LOGGER = LoggerFactory.getLogger("standin");
    private static final long TICK_NANOS = 50_000_000L;

    /** A side of the game that ticks and stops with the host. */
    public interface Side {
        /** The side's tick events (world ticks, tick callbacks). */
        void tickEvents();

        /** The side's queued tasks and received payloads. */
        void runQueued();

        void stop();
    }

    /** What an action line does with the rest of its line. */
    public interface Action {
        void run(String args) throws Exception;
    }

    private final Map<String, Action> actions = new HashMap<>();
    private final List<Side> sides = new ArrayList<>();

    public Host() {
        action("tick", this::tick);
    }

    /** Adds or replaces an action; "/" is the action for lines that start with a slash. */
    public void action(String name, Action action) {
        actions.put(name, action);
    }

    public void addSide(Side side) {
        sides.add(side);
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        Loader loader = new Loader();
        ServerSide server = new ServerSide(host);
        ClientSide client = new ClientSide(host, server);
        // Only the client's mixin lists are loaded, as in a Minecraft client with its integrated
        // server, so mixins listed under "server" never apply here.
        Mixins.load(loader.mixinConfigs(), "client");
        for (ModInitializer init : loader.entrypoints("main", ModInitializer.class)) {
            init.onInitialize();
        }
        for (ClientModInitializer init : loader.entrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        client.start();
        server.start();
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Performs every action line until "stop" or the end of input, then stops. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            perform(line);
        }
        stop();
    }

    private void perform(String line) {
        String name;
        String args;
        if (line.startsWith("/")) {
            name = "/";
            args = line.substring(1);
        } else {
            int space = line.indexOf(' ');
            name = space < 0 ? line : line.substring(0, space);
            args = space < 0 ? "" : line.substring(space + 1).strip();
        }
        Action action = actions.get(name);
        if (action == null) {
            Out.lines("[error]", "Unknown action: " + line);
            return;
        }
        try {
            action.run(args);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Out.lines("[error]", line + ": " + e.getMessage());
        } catch (Exception | LinkageError e) {
            LOGGER.error("Action failed: {}", line, e);
            Out.lines("[error]", line + ": " + e);
        }
    }

    /** n game ticks (default 1), each taking the game's 50 ms. */
    private void tick(String args) throws InterruptedException {
        int n = args.isEmpty() ? 1 : number(args, 1, Integer.MAX_VALUE);
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            // Unlike Minecraft, where the server and the client each tick on their own thread,
            // every side ticks here on this one thread, in the order added.
            for (Side side : sides) side.tickEvents();
            for (Side side : sides) side.runQueued();
            long left = TICK_NANOS - (System.nanoTime() - start);
            if (left > 0) Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
        }
    }

    /** The argument as a whole number from min to max, or an IllegalArgumentException saying so. */
    public static int number(String arg, int min, int max) {
        try {
            int n = Integer.parseInt(arg);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("expected a number from " + min + (max == Integer.MAX_VALUE ? " up" : " to " + max));
    }

    /** Stops the sides, the last added first. */
    private void stop() {
        for (int i = sides.size() - 1; i >= 0; i--) {
            sides.get(i).stop();
        }
    }
}
