// Stand-in for Minecraft's MinecraftClient (net.minecraft.class_310) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import standin.Mixins;

/**
 * The one client: its player, world, current screen and connection (set by the host on join and
 * cleared on leave), its managers, and tasks queued with execute() for the client thread.
 */
public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** currentScreen */
    public class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    private final class_1041 window = new class_1041(427, 240);
    private final class_374 toastManager = new class_374();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;

    private class_310() {}

    /** getInstance() */
    public static class_310 method_1551() {
        return INSTANCE;
    }

    /**
     * setScreen(screen): the old screen is told it was removed, then the new one becomes current and
     * is opened at the window's size (its init may itself switch to another screen).
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) {
            old.method_25432();
        }
        // Null stays null here; Minecraft substitutes the title screen when no world is loaded.
        field_1755 = screen;
        if (screen != null) {
            screen.open(this, window.method_4486(), window.method_4502());
        }
    }

    /** tick(): the current screen's tick, then END_CLIENT_TICK; mixin handlers naming it run around it. */
    public void method_1574() {
        Mixins.fire(class_310.class, "method_1574", Mixins.HEAD);
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.accept(this));
        Mixins.fire(class_310.class, "method_1574", Mixins.TAIL);
    }

    /** execute(task): queued for the client thread. */
    public void execute(Runnable task) {
        // Always queued, even on the client thread, where Minecraft usually runs it at once.
        tasks.add(task);
    }

    /** getWindow() */
    public class_1041 method_22683() {
        return window;
    }

    /** getToastManager() */
    public class_374 method_1566() {
        return toastManager;
    }

    /** getSoundManager() */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getTextureManager() */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getNetworkHandler(): null while not connected. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** Host side: the connection to a server (null on leave). */
    public void setNetworkHandler(class_634 handler) {
        this.networkHandler = handler;
    }

    /** Host side: runs the tasks given to execute(), on the calling (client) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
