/*
 * Registers the display block, its block item and its block entity type into the game's registries
 * and stores each result in DisplayBlockRegistration's static fields for the rest of the mod to
 * read.
 */
package com.dorlalix.loader.fabric;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_7923;

public final class FabricBlockRegistry {
    private FabricBlockRegistry() {
    }

    public static void register() {
        // A non-null DISPLAY_BLOCK means an earlier call already ran, so repeat calls return here
        // instead of registering the same keys again.
        if (DisplayBlockRegistration.DISPLAY_BLOCK != null) {
            return;
        }

        class_2248 block = class_2378.method_39197(
                class_7923.field_41175,
                DisplayBlockRegistration.DISPLAY_BLOCK_KEY,
                DisplayBlockRegistration.createBlock());
        DisplayBlockRegistration.DISPLAY_BLOCK = block;

        // The item and the block entity type are both built from the block just registered, so the
        // block must be registered and stored first.
        class_1792 item = class_2378.method_39197(
                class_7923.field_41178,
                DisplayBlockRegistration.DISPLAY_ITEM_KEY,
                DisplayBlockRegistration.createBlockItem(block));
        DisplayBlockRegistration.DISPLAY_BLOCK_ITEM = item;

        // Unlike the block and item, which use prebuilt keys, the block entity type is registered
        // under an id built by the version adapter from a namespace and path.
        class_2591<DisplayBlockEntity> blockEntityType = class_2378.method_10230(
                class_7923.field_41181,
                DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "display_block"),
                DisplayBlockRegistration.createBlockEntityType(block));
        DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY = blockEntityType;
    }
}
