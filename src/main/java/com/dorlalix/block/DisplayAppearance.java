package com.dorlalix.block;

import net.minecraft.class_3542;

/**
 * Appearance variants of the display block, stored as the block-state property
 * {@link DisplayBlock#APPEARANCE}. Ordinals travel in DisplayAppearanceC2S and in the client's
 * display defaults, so constants are only ever appended.
 */
public enum DisplayAppearance implements class_3542 {
    FLOWER_POT("flower_pot", "Flower Pot"),
    INVISIBLE("invisible", "Invisible");

    private final String serializedName;
    private final String displayName;

    DisplayAppearance(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    /** Name shown in the display configuration screen. */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String method_15434() {
        return serializedName;
    }
}
