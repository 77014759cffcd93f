/*
 * Draws a preview of the local camera track in a bottom corner of the screen, inside a two-tone
 * border. It returns early when the camera is off, the size is HIDDEN, or the width or height
 * works out to 0. The height follows the video's aspect once the texture size is known.
 */
package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class SelfViewOverlay {

    private SelfViewOverlay() {}

    public static void render(class_332 graphics) {
        if (!DorlaLixClientState.isCameraOn()) return;

        DorlaLixClientConfig.SelfViewSize size = DorlaLixClientConfig.getSelfViewSize();
        if (size == DorlaLixClientConfig.SelfViewSize.HIDDEN) return;

        class_310 client = class_310.method_1551();
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        int previewW = DorlaLixClientConfig.getSelfViewWidth();
        if (previewW == 0) return;

        String localTrackId = DorlaLixClientState.getLocalCameraTrackId();
        int vidW = localTrackId != null ? StreamTextureManager.getTextureWidth(localTrackId) : 0;
        int vidH = localTrackId != null ? StreamTextureManager.getTextureHeight(localTrackId) : 0;
        // vidW and vidH stay 0 without a local track, selecting the config's fallback height.
        int previewH = (vidW > 0 && vidH > 0)
                ? DorlaLixClientConfig.getSelfViewHeight(vidW, vidH)
                : DorlaLixClientConfig.getSelfViewHeight();
        if (previewH == 0) return;

        // Keeps a 4-pixel margin, so a 480-wide screen with a 120-wide preview on the right gives
        // previewX=356.
        int previewX = DorlaLixClientConfig.getWebcamSide() == DorlaLixClientConfig.WebcamSide.LEFT
                ? 4 : screenWidth - previewW - 4;
        int previewY = screenHeight - previewH - 4;

        // This dark fill extends one pixel further right and down than the light one drawn over
        // it, leaving a dark edge on those sides; with no texture yet, only the light box shows.
        graphics.method_25294(previewX - 1, previewY - 1,
                previewX + previewW + 1, previewY + previewH + 1, 0xFF555555);
        graphics.method_25294(previewX - 1, previewY - 1,
                previewX + previewW, previewY + previewH, 0xFFC6C6C6);

        if (localTrackId != null) {
            int texId = StreamTextureManager.getTexture(localTrackId);
            if (texId != -1) {
                StreamGlTexture.ensureRegistered(localTrackId, texId, vidW, vidH);
                class_2960 texLocation = StreamGlTexture.locationFor(localTrackId);
                graphics.method_25290(class_10799.field_56883,
                        texLocation, previewX, previewY, 0, 0,
                        previewW, previewH, previewW, previewH);
            }
        }
    }
}
