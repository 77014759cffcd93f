/*
 * Defines a block with an attached DisplayBlockEntity and two block-state properties: an
 * appearance variant and a streaming flag. New blocks start as FLOWER_POT and not streaming. The
 * codec and state definition let the game create and serialize the block. Interaction returns a
 * fixed result per side without touching state, and a random tick turns streaming off.
 */
package com.dorlalix.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2754;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/**
 * The DorlaLix Display Block. Holds a {@link DisplayBlockEntity} carrying
 * the stream and display configuration, and exposes an appearance variant
 * and a streaming flag as block state.
 */
public class DisplayBlock extends class_2237 {

    /** Appearance variant of the block. */
    public static final class_2754<DisplayAppearance> APPEARANCE =
            class_2754.method_11850("appearance", DisplayAppearance.class);

    /** Whether this block is currently streaming. */
    public static final class_2746 STREAMING = class_2746.method_11825("streaming");

    /**
     * Built from the constructor reference; method_53969 returns it.
     */
    public static final MapCodec<DisplayBlock> CODEC =
            class_2237.method_54094(DisplayBlock::new);

    public DisplayBlock(class_4970.class_2251 properties) {
        // Properties are passed straight to the parent, which creates the state container that the
        // default state below is taken from.
        super(properties);
        // Default state: flower pot appearance, not streaming.
        method_9590(this.field_10647.method_11664()
                .method_11657(APPEARANCE, DisplayAppearance.FLOWER_POT)
                .method_11657(STREAMING, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Every property set on the default state in the constructor must be registered here, so
        // adding a property needs both places changed.
        builder.method_11667(APPEARANCE, STREAMING);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    // -----------------------------------------------------------------------
    // Block entity
    // -----------------------------------------------------------------------

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Each placed block gets a fresh entity, which starts as its own master position.
        return new DisplayBlockEntity(pos, state);
    }

    /** Renders as a regular block model. */
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    // -----------------------------------------------------------------------
    // Interaction
    // -----------------------------------------------------------------------

    @Override
    protected class_1269 method_55766(class_2680 state,
                                                  class_1937 level, class_2338 pos, class_1657 player,
                                                  class_3965 hitResult) {
        // One result is returned where method_8608 is true and another otherwise; neither path
        // reads the player, position or state, or changes anything.
        if (level.method_8608()) {
            return class_1269.field_5812;
        }

        return class_1269.field_21466;
    }

    // -----------------------------------------------------------------------
    // Random tick
    // -----------------------------------------------------------------------

    @Override
    protected void method_9588(class_2680 state,
                                         class_3218 level, class_2338 pos,
                                         class_5819 random) {
        // A random tick clears the streaming flag.
        if (state.method_11654(STREAMING)) {
            // The new state comes from the current one, so APPEARANCE is kept and only STREAMING
            // becomes false; a block that is not streaming is left untouched.
            level.method_8652(pos, state.method_11657(STREAMING, false), 2);
        }
    }

}
