// Part of the stand-in host (not Minecraft): the client with its player "Dev", its world copy, screens and keys.
package standin;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_11368;
import net.minecraft.class_11659;
import net.minecraft.class_11909;
import net.minecraft.class_11954;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2535;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2622;
import net.minecraft.class_2678;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_3965;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;
import net.minecraft.class_5614;
import net.minecraft.class_5616;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_7225;
import net.minecraft.class_746;
import net.minecraft.class_827;
import net.minecraft.class_8710;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/**
 * The client: it starts at the title screen, joins the server as "Dev" (with a modded or a
 * vanilla server), ticks, takes key presses and mouse clicks on its screens, renders the HUD and
 * the display blocks, and keeps its copy of the world in step with the server's.
 *
 * <p>Actions: {@code join [vanilla]}, {@code leave}, {@code key}, {@code screen}, {@code click},
 * {@code slide}, {@code esc}, {@code frame}, {@code place}, {@code use}, {@code tp}, {@code send},
 * {@code data}.
 */
public final class ClientSide implements Host.Side {
    private static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {};
    private static final class_9779 TICK_COUNTER = new class_9779() {};
    /** The physical keys the {@code key} action can hold down, by the game's key names. */
    private static final Map<String, Integer> PHYSICAL_KEYS = Map.of(
            "key.keyboard.left.shift", GLFW.GLFW_KEY_LEFT_SHIFT,
            "key.keyboard.right.shift", GLFW.GLFW_KEY_RIGHT_SHIFT);

    private final class_310 mc = class_310.method_1551();
    private final ServerSide server;
    private final class_329 hud = new class_329();
    private final Map<class_2591<?>, class_827<?, ?>> renderers = new HashMap<>();
    /** Block updates from the server (state plus the entity's sync data), applied on the client's turn. */
    private final Queue<Runnable> blockUpdates = new ConcurrentLinkedQueue<>();
    private class_3222 serverPlayer;
    private boolean vanilla;

    public ClientSide(Host host, ServerSide server) {
        this.server = server;
        host.addSide(this);
        host.action("join", this::join);
        host.action("leave", args -> leave());
        host.action("key", this::key);
        host.action("screen", args -> screen());
        host.action("click", this::click);
        host.action("slide", this::slide);
        host.action("esc", args -> esc());
        host.action("frame", args -> frame());
        host.action("place", this::place);
        host.action("use", this::use);
        host.action("tp", this::tp);
        host.action("send", this::send);
        host.action("data", this::data);
        server.world().addUpdateListener(this::serverBlockChanged);
    }

    /** The game window opens at the title screen. */
    public void start() {
        mc.method_1507(new class_442());
        Host.LOGGER.info("Stand-in client started at the title screen");
    }

    // ---- join / leave ----

    private void join(String args) {
        if (!args.isEmpty() && !args.equals("vanilla")) throw new IllegalArgumentException("join takes nothing or \"vanilla\"");
        if (serverPlayer != null) throw new IllegalStateException("Dev is already connected");
        vanilla = !args.isEmpty();
        serverPlayer = server.connect("Dev");
        if (!vanilla) {
            // A modded client tells the server which mod payloads it can receive.
            serverPlayer.field_13987.clientChannels().addAll(ClientPlayNetworking.receiverTypes());
        }

        class_638 world = new class_638();
        copyWorld(world);
        class_746 player = new class_746(world, new GameProfile(serverPlayer.method_5667(), "Dev"));
        player.method_5814(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321());
        world.addEntity(player);
        class_3222 toServer = serverPlayer;
        class_634 handler = new class_634(new class_2535(new InetSocketAddress("127.0.0.1", 25565)), payload -> {
            if (vanilla) {
                Host.LOGGER.debug("Vanilla server drops the mod payload {}", payload.method_56479());
            } else {
                Wire.sendToServer(toServer, payload);
            }
        });
        handler.addPlayer(new class_640(player.method_7334()));
        mc.method_1507(null);
        mc.field_1687 = world;
        mc.field_1724 = player;
        mc.setNetworkHandler(handler);
        Host.LOGGER.info("Dev joined {} server", vanilla ? "a vanilla" : "the modded");
        handler.method_11120(new class_2678());
    }

    private void leave() {
        class_634 handler = mc.method_1562();
        if (handler == null || serverPlayer == null) throw new IllegalStateException("No player is connected");
        ClientPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.accept(handler, mc));
        Wire.TO_CLIENT.clear();
        blockUpdates.clear();
        mc.setNetworkHandler(null);
        mc.field_1724 = null;
        mc.field_1687 = null;
        server.disconnect();
        serverPlayer = null;
        mc.method_1507(new class_442());
    }

    // ---- the world copy ----

    /** A joining client gets the loaded chunks: every block and its entity's chunk data. */
    private void copyWorld(class_638 world) {
        class_3218 from = server.world();
        for (class_2338 pos : from.blockPositions()) {
            world.method_8652(pos, from.method_8320(pos), 0);
            class_2586 entity = from.method_8321(pos);
            if (entity != null) load(world, pos, entity.method_16887(REGISTRIES));
        }
    }

    /** The server world's update listeners: the block and its entity's update packet go to the client. */
    private void serverBlockChanged(class_2338 pos) {
        class_638 world = mc.field_1687;
        if (world == null) return;
        var state = server.world().method_8320(pos);
        class_2586 entity = server.world().method_8321(pos);
        class_2487 data = entity != null && entity.method_38235() instanceof class_2622 packet ? packet.data(REGISTRIES) : null;
        blockUpdates.add(() -> {
            if (mc.field_1687 != world) return;
            world.method_8652(pos, state, 0);
            if (data != null) load(world, pos, data);
        });
    }

    private static void load(class_638 world, class_2338 pos, class_2487 data) {
        class_2586 entity = world.method_8321(pos);
        if (entity != null) entity.readSyncData(new class_11368(data.values()));
    }

    // ---- ticks ----

    @Override
    public void tickEvents() {
        if (mc.field_1687 != null) mc.field_1687.tick();
        mc.method_1574();
    }

    @Override
    public void runQueued() {
        Runnable update;
        while ((update = blockUpdates.poll()) != null) update.run();
        Wire.Delivery d;
        while ((d = Wire.TO_CLIENT.poll()) != null) {
            if (d.player() != serverPlayer || vanilla) continue;
            if (!ClientPlayNetworking.deliver(d.payload())) {
                Host.LOGGER.debug("No client receiver for {}", d.payload().method_56479());
            }
        }
        mc.runTasks();
    }

    @Override
    public void stop() {
        runQueued();
        if (serverPlayer != null) leave();
    }

    // ---- keys, screens, mouse ----

    /**
     * A key binding's press, hold or release; or a physical key of the window held or released
     * (read through GLFW's glfwGetKey, as the mod reads Shift), named as the game names it.
     */
    private void key(String args) {
        String[] parts = args.split("\\s+");
        String how = parts.length > 1 ? parts[1] : "";
        Integer physical = PHYSICAL_KEYS.get(parts[0]);
        if (physical != null) {
            if (!how.equals("hold") && !how.equals("release")) {
                throw new IllegalArgumentException("a physical key takes hold or release");
            }
            mc.method_22683().holdKey(physical, how.equals("hold"));
            return;
        }
        class_304 binding = KeyBindingHelper.find(parts[0]);
        if (binding == null) throw new IllegalArgumentException("no key binding " + parts[0]);
        switch (how) {
            case "" -> binding.press();
            case "hold" -> binding.hold(true);
            case "release" -> binding.hold(false);
            default -> throw new IllegalArgumentException("expected hold or release, not " + how);
        }
    }

    private void screen() {
        class_437 screen = mc.field_1755;
        if (screen == null) {
            Out.lines("[screen]", "none");
            return;
        }
        Out.lines("[screen]", screen.title().getString());
        screen.method_25394(new class_332(), -1, -1, 0f);
        for (class_339 widget : screen.children()) {
            if (!widget.field_22764) continue;
            String label = widget.method_25369().getString();
            if (widget instanceof class_4286 box) label = (box.method_20372() ? "[x] " : "[ ] ") + label;
            Out.lines("[widget]", label + (widget.field_22763 ? "" : " (disabled)"));
        }
    }

    /** A left click in the middle of the widget, as the player makes it. */
    private void click(String text) {
        class_437 screen = currentScreen();
        class_339 widget = widget(screen, text);
        class_11909 click = new class_11909(widget.method_46426() + widget.method_25368() / 2.0,
                widget.method_46427() + widget.method_25364() / 2.0, 0);
        if (!screen.method_25402(click, false)) {
            throw new IllegalStateException("the click on \"" + widget.method_25369().getString() + "\" did nothing");
        }
        if (mc.field_1755 != null) mc.field_1755.method_25406(click);
    }

    private void slide(String args) {
        int space = args.lastIndexOf(' ');
        if (space < 0) throw new IllegalArgumentException("expected: slide <label text> <0..1>");
        double value;
        try {
            value = Double.parseDouble(args.substring(space + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected a slider value from 0 to 1");
        }
        if (!(value >= 0 && value <= 1)) throw new IllegalArgumentException("expected a slider value from 0 to 1");
        if (!(widget(currentScreen(), args.substring(0, space).strip()) instanceof class_357 slider)) {
            throw new IllegalArgumentException("\"" + args.substring(0, space).strip() + "\" is not a slider");
        }
        slider.slide(value);
    }

    private void esc() {
        class_437 screen = currentScreen();
        if (screen.method_25422()) screen.method_25419();
    }

    private class_437 currentScreen() {
        if (mc.field_1755 == null) throw new IllegalStateException("No screen is open");
        return mc.field_1755;
    }

    /**
     * The visible widget whose label matches: the same text (ignoring case), else the only one
     * containing it, else the one starting with it. A disabled widget cannot be used.
     */
    private static class_339 widget(class_437 screen, String text) {
        String want = text.toLowerCase(Locale.ROOT);
        List<class_339> containing = new ArrayList<>();
        class_339 found = null;
        for (class_339 w : screen.children()) {
            if (!w.field_22764) continue;
            String label = w.method_25369().getString().toLowerCase(Locale.ROOT);
            if (label.equals(want)) {
                found = w;
                break;
            }
            if (label.contains(want)) containing.add(w);
        }
        if (found == null && containing.size() == 1) found = containing.getFirst();
        if (found == null) {
            found = containing.stream().filter(w -> w.method_25369().getString().toLowerCase(Locale.ROOT).startsWith(want))
                    .findFirst().orElse(null);
        }
        if (found == null) {
            throw new IllegalArgumentException(containing.isEmpty() ? "no widget \"" + text + "\" on this screen"
                    : "\"" + text + "\" matches several widgets: " + containing.stream().map(w -> w.method_25369().getString()).toList());
        }
        if (!found.field_22763) throw new IllegalStateException("\"" + found.method_25369().getString() + "\" is disabled");
        return found;
    }

    // ---- rendering ----

    /** One frame: the HUD pass, then the renderers of the loaded block entities that have one. */
    private void frame() {
        class_638 world = mc.field_1687;
        if (world == null) throw new IllegalStateException("No world to render (join first)");
        hud.method_1753(new class_332(), TICK_COUNTER);
        for (class_2586 entity : world.blockEntities().values()) render(entity);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render(class_2586 entity) {
        class_5614 factory = class_5616.factory(entity.type());
        if (factory == null) return;
        class_827 renderer = renderers.computeIfAbsent(entity.type(), t -> factory.create(new class_5614.class_5615()));
        class_11954 state = renderer.method_74335();
        renderer.method_74331(entity, state, 0f, mc.field_1773.method_19418().method_19326(), null);
        renderer.method_3569(state, new class_4587(), new class_11659(), new class_12075());
        Host.LOGGER.info("Rendered the block entity at {}", entity.method_11016());
    }

    // ---- the player in the world ----

    /** The player takes the block item from the creative tab and places it at the position. */
    private void place(String args) {
        class_2338 pos = blockPos(args);
        if (serverPlayer == null) throw new IllegalStateException("No player is connected (join first)");
        if (vanilla) throw new IllegalStateException("the vanilla server has no display block");
        class_1747 item = ItemGroupEvents.creativeItems().stream()
                .filter(class_1747.class::isInstance).map(class_1747.class::cast).findFirst()
                .orElseThrow(() -> new IllegalStateException("no block item in the creative tabs"));
        class_3218 world = server.world();
        if (!world.isEmpty(pos)) throw new IllegalStateException("the block at " + pos + " is not air");
        world.method_8652(pos, item.block().defaultState(), 3);
        Host.LOGGER.info("Dev placed {} at {}", item.block(), pos);
    }

    /** A right click on the block: the client's use-block callbacks decide what happens. */
    private void use(String args) {
        class_2338 pos = blockPos(args);
        class_746 player = mc.field_1724;
        if (player == null) throw new IllegalStateException("No player is connected (join first)");
        class_3965 hit = new class_3965(pos);
        class_1269[] result = {class_1269.field_5811};
        UseBlockCallback.EVENT.invoke(callback -> {
            if (result[0] == class_1269.field_5811) {
                result[0] = callback.interact(player, mc.field_1687, class_1268.field_5808, hit);
            }
        });
        Host.LOGGER.info("Dev used the block at {}: {}", pos, switch (result[0]) {
            case field_5812 -> "SUCCESS";
            case field_21466 -> "CONSUME";
            case field_5811 -> "PASS";
        });
    }

    /** Moves the player, on the server and in the client's copy. */
    private void tp(String args) {
        String[] p = args.split("\\s+");
        if (p.length != 3) throw new IllegalArgumentException("expected: tp <x> <y> <z>");
        if (serverPlayer == null) throw new IllegalStateException("No player is connected (join first)");
        double x, y, z;
        try {
            x = Double.parseDouble(p[0]);
            y = Double.parseDouble(p[1]);
            z = Double.parseDouble(p[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected: tp <x> <y> <z>");
        }
        serverPlayer.method_5814(x, y, z);
        mc.field_1724.method_5814(x, y, z);
    }

    /** A block's state and its entity's saved data, on the server (as /data get block shows) and in the client's copy. */
    private void data(String args) {
        class_2338 pos = blockPos(args);
        Out.lines("[data]", "server " + pos + ": " + describe(server.world(), pos));
        Out.lines("[data]", "client " + pos + ": " + (mc.field_1687 == null ? "no world" : describe(mc.field_1687, pos)));
    }

    private static String describe(class_1937 world, class_2338 pos) {
        class_2586 entity = world.method_8321(pos);
        return world.method_8320(pos) + (entity == null ? " (no block entity)" : " " + entity.savedData());
    }

    // ---- payloads a screen of this run cannot send ----

    /**
     * The client's connection sends a payload made from the line, as a modified client could:
     * {@code send <payload record class> <one value per record component>}. A block position is
     * {@code x,y,z}, a list of strings is comma-separated; {@code -} is no string (null) or an empty list.
     */
    private void send(String args) throws ReflectiveOperationException {
        String[] parts = args.split("\\s+");
        Class<?> type;
        try {
            type = Class.forName(parts[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no payload class " + parts[0]);
        }
        if (!type.isRecord() || !class_8710.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(parts[0] + " is not a payload record");
        }
        RecordComponent[] components = type.getRecordComponents();
        if (parts.length - 1 != components.length) {
            throw new IllegalArgumentException("expected: send " + parts[0] + " " + String.join(" ",
                    Arrays.stream(components).map(RecordComponent::getName).toList()));
        }
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) values[i] = value(components[i].getGenericType(), parts[i + 1]);
        class_8710 payload = (class_8710) type.getDeclaredConstructor(
                Arrays.stream(components).map(RecordComponent::getType).toArray(Class<?>[]::new)).newInstance(values);
        ClientPlayNetworking.send(payload);
        Host.LOGGER.info("Dev's client sent {}", payload);
    }

    private static Object value(Type type, String text) {
        if (type == int.class) return Integer.parseInt(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == boolean.class) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException("expected true or false, not " + text);
            return text.equals("true");
        }
        if (type == String.class) return text.equals("-") ? null : text;
        if (type == UUID.class) return UUID.fromString(text);
        if (type == class_2338.class) return blockPos(text.replace(',', ' '));
        if (type instanceof ParameterizedType list && list.getRawType() == List.class
                && list.getActualTypeArguments()[0] == String.class) {
            return text.equals("-") ? List.of() : List.of(text.split(","));
        }
        throw new IllegalArgumentException("send cannot make a " + type.getTypeName());
    }

    private static class_2338 blockPos(String args) {
        String[] p = args.split("\\s+");
        try {
            if (p.length == 3) return new class_2338(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("expected three whole numbers: x y z");
    }
}
