package com.dorlalix.client;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.render.DisplayBlockRenderer;
import com.dorlalix.client.screen.DisplayConfigScreen;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_5616;

/**
 * Client-side display block wiring: renderer registration, right-click handling and screen.
 */
public final class DisplayBlockSetup {

    private DisplayBlockSetup() {}

    /**
     * Register display block entity renderers.
     * Does nothing when the block entity type has not been registered.
     */
    public static void registerRenderers() {
        // Renderer registration needs a registered type; a null type would fail at registration,
        // so the call is skipped instead.
        if (DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY == null) return;
        class_5616.method_32144(
            DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY,
            DisplayBlockRenderer::new
        );
    }

    /**
     * Handle right-click on a Display Block.
     * Opens {@link DisplayConfigScreen} for the clicked block. Only runs client-side.
     *
     * @return SUCCESS if handled, PASS if not a display block or not on the client
     */
    public static class_1269 handleRightClick(
        class_1657 player,
        class_1937 level,
        class_1268 hand,
        class_3965 hitResult
    ) {
        // Client-side only
        if (!level.method_8608()) return class_1269.field_5811;

        // The hit position may hold any block entity or none; anything that is not a display block
        // falls through as PASS.
        class_2586 be = level.method_8321(hitResult.method_17777());
        if (!(be instanceof DisplayBlockEntity displayBE)) return class_1269.field_5811;

        // Default-apply: when a freshly placed block is right-clicked and the user has
        // configured overrides in the client config, push the defaults to the
        // server before opening the screen so the first frame shows the user's choice.
        // The "fresh" criterion is the hard-coded block defaults on the entity, not the
        // config values.
        if (isFreshBlock(displayBE) && DorlaLixClientConfig.hasCustomDefaults()) {
            // Runs at most once per fresh block in practice: the first push changes at least one
            // checked field unless the config equals the hard-coded defaults.
            applyDefaults(displayBE);
        }

        // The screen opens even when defaults were just sent, reading the locally updated entity
        // rather than waiting for the server echo.
        class_310.method_1551().method_1507(new DisplayConfigScreen(displayBE));
        return class_1269.field_5812;
    }

    /** A block is "fresh" when none of the user-tunable fields has been touched yet. */
    private static boolean isFreshBlock(DisplayBlockEntity be) {
        // These literals mirror the entity's built-in defaults; if those defaults change, this
        // check must change with them or no block will ever count as fresh.
        return be.getBoundTrackId() == null
            && be.getDisplayWidth() == 5
            && be.getDisplayHeight() == 3
            && be.getBrightness() == 1.0f
            && be.getOpacity() == 1.0f
            && be.getRotation() == 0
            && be.getPitch() == 0
            && be.getProjectionDistance() == 1
            && be.getHorizontalOffset() == 0
            && be.getAudioMode() == DisplayBlockEntity.AudioMode.POSITIONAL
            && be.isAutoConnect();
    }

    /** Apply the client config defaults to the block via the C2S payloads. */
    private static void applyDefaults(DisplayBlockEntity be) {
        // Values are written locally first so the payload below carries them and the screen shows
        // them immediately.
        be.setDisplaySize(
            DorlaLixClientConfig.getDefaultDisplayWidth(),
            DorlaLixClientConfig.getDefaultDisplayHeight()
        );
        be.setBrightness(DorlaLixClientConfig.getDefaultBrightness());
        be.setOpacity(DorlaLixClientConfig.getDefaultOpacity());
        be.setRotation(DorlaLixClientConfig.getDefaultRotation());
        be.setPitch(DorlaLixClientConfig.getDefaultPitch());
        be.setProjectionDistance(DorlaLixClientConfig.getDefaultProjectionDistance());
        be.setHorizontalOffset(DorlaLixClientConfig.getDefaultHorizontalOffset());
        try {
            // The config stores the mode as an enum constant name; valueOf is case-sensitive and
            // throws on unknown names.
            be.setAudioMode(DisplayBlockEntity.AudioMode.valueOf(DorlaLixClientConfig.getDefaultAudioMode()));
        } catch (IllegalArgumentException ignored) {
            // Config value is not a valid enum name; leave audio mode at the default
            // the entity already set.
        }
        be.setAutoConnect(DorlaLixClientConfig.getDefaultAutoConnect());

        // Push the settings to the server via the platform payload sender.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplaySettingsC2S(
            be.method_11016(),
            be.getDisplayWidth(),
            be.getDisplayHeight(),
            be.getBrightness(),
            be.getOpacity(),
            be.getRotation(),
            be.getPitch(),
            be.getProjectionDistance(),
            be.getHorizontalOffset(),
            be.getVerticalOffset(),
            be.getProjectionFine(),
            be.getHorizontalFine(),
            be.getVerticalFine(),
            be.getAudioMode().name(),
            be.isAutoConnect(),
            be.isAutoCrop()
        ));

        // Appearance index 0 is treated as "no override" and never sent.
        int defaultAppearance = DorlaLixClientConfig.getDefaultAppearance();
        if (defaultAppearance != 0) {
            DisplayAppearance[] values = DisplayAppearance.values();
            // Out-of-range indices are dropped silently rather than sent to the server.
            if (defaultAppearance >= 0 && defaultAppearance < values.length) {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new DisplayAppearanceC2S(be.method_11016(), defaultAppearance)
                );
            }
        }
    }
}
