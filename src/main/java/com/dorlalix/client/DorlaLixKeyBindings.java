package com.dorlalix.client;

import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.screen.DorlaLixMenuScreen;
import com.dorlalix.client.voice.VoiceClientManager;

import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Centralised key bindings for DorlaLix.
 * The menu key is the apostrophe key, configurable in Minecraft options.
 */
public final class DorlaLixKeyBindings {

    /**
     * Key code 39 is the apostrophe default named in the class comment; the player can rebind it.
     */
    public static final class_304 OPEN_MENU_KEY = new class_304(
            "key.dorlalix.open_menu",
            39,
            class_304.class_11900.field_62556
    );

    /**
     * Push-to-talk / mute toggle key. M by default; rebindable in Minecraft
     * controls. Behaviour depends on {@link DorlaLixClientConfig#isVoicePushToTalk()}:
     * toggle or hold-to-speak.
     */
    public static final class_304 TOGGLE_MIC_KEY = new class_304(
            "key.dorlalix.toggle_mic",
            77,
            class_304.class_11900.field_62556
    );

    private DorlaLixKeyBindings() {}

    /**
     * Called each client tick to handle key presses.
     * Opens the DorlaLix menu when the menu key is pressed.
     * Drains M presses for mute toggle (suppressed when push-to-talk is on).
     */
    public static void handleTick(class_310 client) {
        // Every queued press is drained so clicks do not pile up, but the menu opens only when no
        // other screen is showing.
        while (OPEN_MENU_KEY.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new DorlaLixMenuScreen(null));
            }
        }

        // The config is read every tick, so changing the push-to-talk setting applies on the next
        // tick.
        if (DorlaLixClientConfig.isVoicePushToTalk()) {
            // Sample the current held state each tick.
            VoiceClientManager.setPushToTalkActive(
                    TOGGLE_MIC_KEY.method_1434());
            // In PTT mode the M key is dedicated to holding, so swallow any pending
            // click events to avoid a stale toggle when the user reverts the setting.
            while (TOGGLE_MIC_KEY.method_1436()) { /* drop */ }
        } else {
            // Each queued click toggles mute once, so two presses in one tick cancel out.
            while (TOGGLE_MIC_KEY.method_1436()) {
                VoiceClientManager.toggleMute();
            }
        }
    }
}
