/*
 * Draws a player's camera feed as a flat textured quad attached to the player model, with a solid
 * backdrop quad just behind it. The render call first picks a track: for the local player only in
 * third-person view with the camera on, and for anyone else only when their UUID matches a visible
 * streamer whose track has already received a frame. The quad's height follows the aspect ratio of
 * the track's texture in StreamTextureManager. The texture is reached through the location
 * StreamGlTexture gives for the track, which is the same location StreamTextureManager registers
 * uploaded frames under, and the configured webcam position sets the offsets.
 */
package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_7833;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a flat webcam billboard near players using a feature renderer.
 */
public class WebcamBillboardFeature extends class_3887<class_10055, class_591> {
    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");
    /**
     * Shared by every render call for every player; each 300th call logs one line, so the log rate
     * grows with the number of billboards drawn.
     */
    private static int debugCounter = 0;

    /**
     * Width in model units; the height is derived from it on each frame so the picture keeps the
     * track's aspect ratio.
     */
    private static final float BILLBOARD_WIDTH = 0.8f;
    // Height computed dynamically from track aspect ratio

    public WebcamBillboardFeature(class_3883<class_10055, class_591> renderer) {
        super(renderer);
    }

    @Override
    public void method_4199(class_4587 poseStack, class_11659 collector,
                           int packedLight, class_10055 playerState,
                           float yRot, float xRot) {
        class_310 client = class_310.method_1551();
        int texId = -1;
        String trackId = null;

        // Entity id of the player being rendered
        int entityId = playerState.field_53528;
        // Compares the render state's entity id with the client player's id, because the state
        // carries no player object; with no client player, nothing counts as local.
        boolean isLocal = client.field_1724 != null && client.field_1724.method_5628() == entityId;

        // Viewing rules:
        //   1. Self visible only in third-person view with the camera on
        //   2. Others visible when listed as visible streamers and a frame has arrived
        UUID playerUuid = null;
        if (isLocal) {
            // Self: only show in third-person view with the camera on
            playerUuid = client.field_1724.method_5667();
            class_4184 cam = client.field_1773.method_19418();
            // Returns before any track lookup, so a local player in first person or with the
            // camera off never gets a billboard.
            if (!cam.method_19333() || !DorlaLixClientState.isCameraOn()) return;
            trackId = DorlaLixClientState.getLocalCameraTrackId();
            if (trackId != null) texId = StreamTextureManager.getTexture(trackId);
        } else {
            // Remote: only show when the player is a visible streamer
            if (client.field_1687 != null) {
                // The UUID comes from a world lookup by entity id; if there is no world or no such
                // entity, playerUuid stays null and nothing is drawn.
                class_1297 entity = client.field_1687.method_8469(entityId);
                if (entity != null) playerUuid = entity.method_5667();
            }
            if (playerUuid != null) {
                for (DorlaLixClientState.VisibleStreamer vs : DorlaLixClientState.getVisibleStreamers()) {
                    if (vs.uuid().equals(playerUuid)) {
                        // The track id has the same "camera-" + UUID form WebcamRenderer uses; a
                        // matching streamer with no frame yet ends the call outright rather than
                        // falling through to a blank quad.
                        trackId = "camera-" + vs.uuid();
                        // Skip if no frame received yet
                        if (!DorlaLixMedia.hasReceivedFrame(trackId)) return;
                        // getTexture only reports presence: 1 once uploadFrame has created the
                        // texture, -1 before that.
                        texId = StreamTextureManager.getTexture(trackId);
                        break;
                    }
                }
            }
        }

        // texId stays -1 while no texture exists, and trackId stays null for a non-streamer or a
        // local player without a track id; in either case nothing is drawn.
        if (texId == -1 || trackId == null) return;

        int texW = StreamTextureManager.getTextureWidth(trackId);
        int texH = StreamTextureManager.getTextureHeight(trackId);
        // Height = width × texH / texW, so a 1280×720 texture gives 0.8 × 720 / 1280 = 0.45. If
        // either size is 0 (no texture entry), the 9:16 fallback also gives 0.45.
        float billboardH = (texW > 0 && texH > 0)
                ? BILLBOARD_WIDTH * texH / texW : BILLBOARD_WIDTH * 9 / 16;

        // Passes the current texture size on each frame; texLoc is the location createTexture
        // registered the DynamicTexture at, so it points at the pixels uploadFrame writes.
        StreamGlTexture.ensureRegistered(trackId, texId, texW, texH);
        class_2960 texLoc = StreamGlTexture.locationFor(trackId);

        if (++debugCounter % 300 == 0) {
            LOGGER.info("[DorlaLix] FeatureRenderer billboard texId={}", texId);
        }

        // Each pose change below is undone by the pop at the end, so later feature layers see the
        // stack unchanged.
        poseStack.method_22903();

        // Vertical offset based on config position
        DorlaLixClientConfig.WebcamPosition pos = DorlaLixClientConfig.getWebcamPosition();
        // The vertical shift is applied before the yaw rotation, so it does not depend on facing;
        // ABOVE sits exactly one unit further along that axis than the other positions.
        switch (pos) {
            case ABOVE:  poseStack.method_22904(0, -1.35, 0); break;
            case LEFT:   // fall through
            case RIGHT:  // fall through
            case CENTER: poseStack.method_22904(0, -0.35, 0); break;
        }

        // Rotate to the player's facing
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(yRot + 180f));

        // Side offset for left/right/center positions
        switch (pos) {
            // Side shifts come after the rotation, so they move along the rotated axes and follow
            // the player's facing; ABOVE gets no shift here.
            case LEFT:   poseStack.method_22904(0.9, 0, 0); break;
            case RIGHT:  poseStack.method_22904(-0.9, 0, 0); break;
            case CENTER: poseStack.method_22904(0, 0, 0.45); break;
        }

        float halfW = BILLBOARD_WIDTH / 2;
        float halfH = billboardH / 2;
        // This single light value goes on every vertex of both quads in place of packedLight, so
        // the feed's brightness does not depend on where the player stands.
        int light = 15728880; // fullbright

        // Draw camera feed (flipped horizontally via UV mirror)
        class_1921 renderLayer = class_1921.method_23028(texLoc);
        // Vertices are written inside the callback with the matrix of the pose entry it receives;
        // u runs from 1 to 0, left to right, which produces the mirror.
        collector.method_73483(poseStack, renderLayer, (entry, consumer) -> {
            var matrix = entry.method_23761();
            consumer.method_22918(matrix, -halfW, -halfH, 0).method_1336(255, 255, 255, 255).method_22913(1, 0).method_60803(light);
            consumer.method_22918(matrix,  halfW, -halfH, 0).method_1336(255, 255, 255, 255).method_22913(0, 0).method_60803(light);
            consumer.method_22918(matrix,  halfW,  halfH, 0).method_1336(255, 255, 255, 255).method_22913(0, 1).method_60803(light);
            consumer.method_22918(matrix, -halfW,  halfH, 0).method_1336(255, 255, 255, 255).method_22913(1, 1).method_60803(light);
        });

        // Draw solid backdrop behind camera feed
        class_2960 bgTexLoc = DorlaLixVersionAdapter.INSTANCE.createId(ScreenBackdrop.NAMESPACE, ScreenBackdrop.TEXTURE_PATH);
        class_1921 bgLayer = class_1921.method_23028(bgTexLoc);
        // The negative offset puts the backdrop just behind the feed, which sits at z 0, so the
        // feed stays in front.
        float bgZ = -ScreenBackdrop.OFFSET; // slightly behind camera feed
        // The corners are listed in the reverse order of the feed quad's, and the UVs are not
        // mirrored.
        collector.method_73483(poseStack, bgLayer, (entry, consumer) -> {
            var matrix = entry.method_23761();
            consumer.method_22918(matrix, -halfW, -halfH, bgZ).method_1336(ScreenBackdrop.R, ScreenBackdrop.G, ScreenBackdrop.B, ScreenBackdrop.A).method_22913(0, 0).method_60803(light);
            consumer.method_22918(matrix, -halfW,  halfH, bgZ).method_1336(ScreenBackdrop.R, ScreenBackdrop.G, ScreenBackdrop.B, ScreenBackdrop.A).method_22913(0, 1).method_60803(light);
            consumer.method_22918(matrix,  halfW,  halfH, bgZ).method_1336(ScreenBackdrop.R, ScreenBackdrop.G, ScreenBackdrop.B, ScreenBackdrop.A).method_22913(1, 1).method_60803(light);
            consumer.method_22918(matrix,  halfW, -halfH, bgZ).method_1336(ScreenBackdrop.R, ScreenBackdrop.G, ScreenBackdrop.B, ScreenBackdrop.A).method_22913(1, 0).method_60803(light);
        });

        // Restores the pose saved before the offsets.
        poseStack.method_22909();
    }
}
