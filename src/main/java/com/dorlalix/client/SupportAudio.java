package com.dorlalix.client;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Looping {@code dorlalix:support_theme} BGM. Uses a vanilla simple sound
 * instance so playback always goes through vanilla's {@code SoundManager};
 * the {@code .ogg} path lives in the asset pack.
 */
public final class SupportAudio {

    private static class_1113 activeInstance = null;
    // Cached identifier so we don't re-construct it every time.
    // Built through the version adapter.
    private static class_2960 cachedId = null;

    private SupportAudio() {}

    public static void play() {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            DorlaLixClient.LOGGER.warn("[SupportAudio] play() skipped: Minecraft.getInstance() is null");
            return;
        }
        // A second play() while the same loop is still sounding would stack another copy; a
        // finished or stopped instance falls through and is replaced.
        if (activeInstance != null && mc.method_1483().method_4877(activeInstance)) {
            // Already playing — no-op.
            DorlaLixClient.LOGGER.info("[SupportAudio] play() no-op: already playing");
            return;
        }
        // Built lazily on first play so the identifier goes through the version adapter only once.
        if (cachedId == null) {
            cachedId = DorlaLixVersionAdapter.INSTANCE.createId(
                    "dorlalix", "support_theme");
        }
        // Resource-pack sanity check: a null lookup means the SoundManager
        // couldn't find the sounds.json entry.
        Object resolved = mc.method_1483().method_4869(cachedId);
        // Playback still goes ahead after the warning, so a missing entry shows up only in the
        // log.
        if (resolved == null) {
            DorlaLixClient.LOGGER.warn("[SupportAudio] sounds.json did NOT register {} — check resource pack contents",
                    cachedId);
        } else {
            DorlaLixClient.LOGGER.info("[SupportAudio] resolved {} from sounds.json", cachedId);
        }
        class_1113 instance = new class_1109(
                cachedId,
                class_3419.field_15250,
                0.6f,
                1.0f,
                class_5819.method_43047(),
                true,
                0,
                class_1113.class_1114.field_5478,
                0.0, 0.0, 0.0,
                true);
        // The instance is recorded after play so stop() and the is-playing check can target this
        // exact loop.
        mc.method_1483().method_4873(instance);
        activeInstance = instance;
        DorlaLixClient.LOGGER.info("[SupportAudio] play() called — SoundManager.play returned");
    }

    public static void stop() {
        // Calling stop with nothing playing does nothing, so repeated calls are harmless.
        if (activeInstance == null) return;
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            mc.method_1483().method_4870(activeInstance);
        }
        // Cleared even when no client exists, so the next play() starts fresh.
        activeInstance = null;
    }
}
