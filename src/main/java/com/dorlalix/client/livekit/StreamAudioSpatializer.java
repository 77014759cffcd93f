/*
 * Computes a gain for each bound track from the master display block entities in the chunks around
 * the player, and serves it through gainFor until the next refresh or reset. refresh clears the
 * map and scans a 13×13 grid of chunks around the player's chunk. Each screen's contribution
 * depends on its audio mode, and when several master screens share a track the largest gain wins.
 * Tracks with no screen found read as 0.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.block.DisplayBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2818;

/**
 * Per-screen audio gain provider. Scans nearby {@link DisplayBlockEntity}s
 * and produces gains read via {@link #gainFor}.
 *
 * <p>POSITIONAL uses a hermite cutoff:
 * <pre>
 *   fullRange   = FULL_BASE   + FULL_PER_SIZE * size
 *   cutoffRange = CUTOFF_BASE + CUTOFF_PER_SIZE * size (clamped to MAX_RANGE)
 * </pre>
 * Gain is 1.0 inside {@code fullRange}, fades smoothly (3t² − 2t³) to 0 by
 * {@code cutoffRange}.
 */
public final class StreamAudioSpatializer {
    private StreamAudioSpatializer() {}

    /**
     * Limits the cutoff distance. For example, size 30 gives 20 + 2.2·30 = 86, which is clamped to
     * 80.
     */
    private static final int MAX_RANGE = 80;
    private static final int SCAN_CHUNK_RADIUS = 6;

    private static final double FULL_BASE = 3.0;
    private static final double FULL_PER_SIZE = 0.5;
    private static final double CUTOFF_BASE = 20.0;
    private static final double CUTOFF_PER_SIZE = 2.2;

    private static final Map<String, Float> gains = new HashMap<>();

    public static void refresh(class_1657 me) {
        gains.clear();
        class_1937 world = me.method_73183();
        class_243 pos = me.method_33571();
        // Flooring and then shifting right by 4 divides by 16 rounding down, so 33.7 maps to 2 and
        // −1.5 maps to −1.
        int cx = (int) Math.floor(me.method_23317()) >> 4;
        int cz = (int) Math.floor(me.method_23321()) >> 4;
        for (int dx = -SCAN_CHUNK_RADIUS; dx <= SCAN_CHUNK_RADIUS; dx++) {
            for (int dz = -SCAN_CHUNK_RADIUS; dz <= SCAN_CHUNK_RADIUS; dz++) {
                class_2818 chunk = world.method_8497(cx + dx, cz + dz);
                for (class_2586 blockEntity : chunk.method_12214().values()) {
                    if (!(blockEntity instanceof DisplayBlockEntity screen)) {
                        continue;
                    }
                    if (!screen.isMaster()) {
                        continue;
                    }
                    String trackId = screen.getBoundTrackId();
                    if (trackId == null) {
                        continue;
                    }
                    // Math::max merge keeps the loudest screen for a track, so one muted screen
                    // cannot silence a positional or global screen bound to the same track.
                    gains.merge(trackId, contribution(screen, pos), Math::max);
                }
            }
        }
    }

    public static float gainFor(String screenTrackId) {
        Float g = gains.get(screenTrackId);
        return g == null ? 0f : g;
    }

    private static float contribution(DisplayBlockEntity be, class_243 ear) {
        return switch (be.getAudioMode()) {
            case MUTED -> 0f;
            case GLOBAL -> 1f;
            case POSITIONAL -> {
                // For example, size 4 gives fullR 5 and cutoffR 28.8. At d = 16.9, x = 11.9 / 23.8
                // = 0.5, and 0.25·(3 − 1) gives a gain of 0.5. At d ≤ 5 the gain is 1, and at d ≥
                // 28.8 it is 0.
                double size = Math.max(be.getDisplayWidth(), be.getDisplayHeight());
                double fullR = FULL_BASE + FULL_PER_SIZE * size;
                double cutoffR = Math.min(CUTOFF_BASE + CUTOFF_PER_SIZE * size, MAX_RANGE);
                double d = class_243.method_24953(be.method_11016()).method_1022(ear);
                double x = Math.max(0.0, Math.min(1.0, (cutoffR - d) / (cutoffR - fullR)));
                yield (float) (x * x * (3.0 - 2.0 * x));
            }
        };
    }

    /** Drop all gains. */
    public static void reset() {
        gains.clear();
    }
}
