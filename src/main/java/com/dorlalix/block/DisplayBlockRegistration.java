package com.dorlalix.block;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.Set;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2591;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Loader-neutral description of the display block: its registry keys, the factories that build the
 * block, its item and its block entity type, and the registered instances, which the loader's
 * registry code (FabricBlockRegistry) fills in.
 */
public final class DisplayBlockRegistration {
    private DisplayBlockRegistration() {
    }

    /**
     * The block and its item both use the path "display_block", but under different registry keys
     * (field_41254 and field_41197), so the two do not clash.
     */
    public static final class_5321<class_2248> DISPLAY_BLOCK_KEY = class_5321.method_29179(class_7924.field_41254,
            DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "display_block"));

    public static final class_5321<class_1792> DISPLAY_ITEM_KEY = class_5321.method_29179(class_7924.field_41197,
            DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "display_block"));

    /** Set by the loader once registered; null until then. */
    public static class_2248 DISPLAY_BLOCK;
    public static class_1792 DISPLAY_BLOCK_ITEM;
    public static class_2591<DisplayBlockEntity> DISPLAY_BLOCK_ENTITY;

    public static class_2248 createBlock() {
        // Each call builds a new DisplayBlock whose settings already carry DISPLAY_BLOCK_KEY.
        return new DisplayBlock(class_4970.class_2251.method_9637()
                .method_63500(DISPLAY_BLOCK_KEY));
    }

    public static class_1792 createBlockItem(class_2248 block) {
        return new class_1747(block, new class_1792.class_1793()
                .method_63686(DISPLAY_ITEM_KEY)
                .method_63685());
    }

    public static class_2591<DisplayBlockEntity> createBlockEntityType(class_2248 block) {
        // The type is bound to exactly the one block passed in, so pass the registered
        // DISPLAY_BLOCK rather than a fresh createBlock() result.
        return new class_2591<>(DisplayBlockEntity::new, Set.of(block));
    }

    /** Common init hook, run after the loader registered the block. */
    public static void initialize() {
        // Only logs whether DISPLAY_BLOCK is set; false here means this ran before the loader
        // stored the block.
        DorlaLix.LOGGER.info("Display block registered: {}", DISPLAY_BLOCK != null);
    }
}
