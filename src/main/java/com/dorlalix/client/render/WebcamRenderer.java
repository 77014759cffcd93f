/*
 * Draws a fixed 0.8×0.45 textured quad above a player's head, always turned to face the camera,
 * writing vertices straight into the supplied buffer source. The caller passes the player, the
 * partial tick, the pose stack and the light. The track is chosen by the same rules as the feature
 * layer, except that a remote streamer is accepted without a received-frame check and the call
 * simply stops while no texture exists. The player's position is interpolated and made relative to
 * the camera, then the quad is rotated by the camera's rotation and mirrored on x.
 */
package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a screen-facing billboard quad above players who have visible camera streams.
 *
 * Uses direct VertexConsumer rendering (not FeatureRenderer).
 */
public final class WebcamRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");
    /**
     * Counts calls across all players; each 300th call logs the drawn position.
     */
    private static int debugCounter = 0;

    private static final float BILLBOARD_WIDTH = 0.8f;
    private static final float BILLBOARD_HEIGHT = 0.45f;
    /**
     * Extra height above the top of the player's box.
     */
    private static final float HEAD_OFFSET = 0.5f;

    private WebcamRenderer() {}

    public static void renderPlayerBillboard(class_742 player, float tickDelta,
                                             class_4587 poseStack, class_4597 bufferSource,
                                             int light) {
        class_310 mc = class_310.method_1551();
        int texId = -1;
        String trackId = null;

        boolean isLocal = player == mc.field_1724;
        // Viewing rules:
        //   1. Self visible only in third-person view with the camera on
        //   2. Others visible when listed as visible streamers
        if (!isLocal) {
            // Remote: only show when the player is a visible streamer
            boolean visible = false;
            for (DorlaLixClientState.VisibleStreamer vs : DorlaLixClientState.getVisibleStreamers()) {
                // Matches by UUID, and the track id uses the same "camera-" + UUID form as the
                // feature renderer.
                if (vs.uuid().equals(player.method_5667())) {
                    visible = true;
                    trackId = "camera-" + vs.uuid();
                    break;
                }
            }
            if (!visible) return;
            // Before the first upload, getTexture returns -1, and the check below then ends the
            // call.
            texId = StreamTextureManager.getTexture(trackId);
        } else {
            // Self: only show in third-person view with the camera on
            class_4184 cam = mc.field_1773.method_19418();
            // Returns when the camera is not in third person, so the local quad is never drawn in
            // first person.
            if (!cam.method_19333()) return;
            if (!DorlaLixClientState.isCameraOn()) return;

            trackId = DorlaLixClientState.getLocalCameraTrackId();
            if (trackId != null) {
                texId = StreamTextureManager.getTexture(trackId);
            }
        }

        if (texId == -1 || trackId == null) return;

        StreamGlTexture.ensureRegistered(trackId, texId,
                StreamTextureManager.getTextureWidth(trackId),
                StreamTextureManager.getTextureHeight(trackId));
        class_2960 texLocation = StreamGlTexture.locationFor(trackId);

        class_4184 camera = mc.field_1773.method_19418();
        class_243 camPos = camera.method_19326();

        // Interpolates between the last-tick and current coordinates by tickDelta, then subtracts
        // the camera position so the pose stack works in camera-relative space; for example,
        // previous x 10, current x 11, tickDelta 0.5 and camera x 8 give 2.5.
        double x = class_3532.method_16436(tickDelta, player.field_6038, player.method_23317()) - camPos.field_1352;
        double y = class_3532.method_16436(tickDelta, player.field_5971, player.method_23318()) - camPos.field_1351;
        double z = class_3532.method_16436(tickDelta, player.field_5989, player.method_23321()) - camPos.field_1350;

        // Lifts the quad's centre above the feet by the player's height plus HEAD_OFFSET, for
        // example 1.8 + 0.5 = 2.3.
        y += player.method_17682() + HEAD_OFFSET;

        if (++debugCounter % 300 == 0) {
            LOGGER.info("[DorlaLix] DRAWING billboard via VertexConsumer texId={} loc={} pos=({},{},{})",
                    texId, texLocation, String.format("%.1f", x), String.format("%.1f", y), String.format("%.1f", z));
        }

        poseStack.method_22903();
        poseStack.method_22904(x, y, z);
        // Applying the camera's rotation keeps the quad facing the screen from any viewing angle.
        poseStack.method_22907(camera.method_23767());
        // With x flipped, u = 0 lands on the +halfW side, so the picture appears mirrored.
        poseStack.method_22905(-1f, 1f, 1f); // Mirror horizontally

        float halfW = BILLBOARD_WIDTH / 2;
        float halfH = BILLBOARD_HEIGHT / 2;

        // The matrix and the pose entry used for the normal are read after every transform above,
        // so they include the mirror.
        Matrix4f matrix = poseStack.method_23760().method_23761();
        class_4587.class_4665 pose = poseStack.method_23760();
        class_4588 vc = bufferSource.method_73477(class_1921.method_23580(texLocation));
        // The default overlay value, written on each vertex along with the UV, light and normal.
        int overlay = class_4608.field_21444;

        // v is 1 at -halfH and 0 at +halfH, and each vertex gets the same normal (0, 0, -1),
        // transformed by the pose.
        vc.method_22918(matrix, -halfW, -halfH, 0).method_1336(255, 255, 255, 255).method_22913(0, 1).method_22922(overlay).method_60803(light).method_60831(pose, 0, 0, -1);
        vc.method_22918(matrix,  halfW, -halfH, 0).method_1336(255, 255, 255, 255).method_22913(1, 1).method_22922(overlay).method_60803(light).method_60831(pose, 0, 0, -1);
        vc.method_22918(matrix,  halfW,  halfH, 0).method_1336(255, 255, 255, 255).method_22913(1, 0).method_22922(overlay).method_60803(light).method_60831(pose, 0, 0, -1);
        vc.method_22918(matrix, -halfW,  halfH, 0).method_1336(255, 255, 255, 255).method_22913(0, 0).method_22922(overlay).method_60803(light).method_60831(pose, 0, 0, -1);

        // Pops the transforms pushed above, so the caller's stack is left unchanged.
        poseStack.method_22909();
    }
}
