/*
 * Renders a display block's live video as a textured quad with a dark backdrop sheet just behind
 * it. The state-filling method copies the block entity's settings into a DisplayBlockRenderState
 * and, when auto-crop is on, derives a UV sub-rectangle and an aspect-fitted quad from the track's
 * detected content rect. The drawing method then reads only that state, drawing only for a master
 * display with a bound track and a ready texture.
 */
package com.dorlalix.client.render;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayGeometry;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_12075;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

import org.joml.Matrix4f;

public class DisplayBlockRenderer implements class_827<DisplayBlockEntity, DisplayBlockRenderState> {

    private static final class_238 INFINITE_BOUNDS = new class_238(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    public DisplayBlockRenderer(class_5614.class_5615 context) {
    }

    @Override
    public DisplayBlockRenderState method_74335() {
        return new DisplayBlockRenderState();
    }

    @Override
    public void method_74331(DisplayBlockEntity be, DisplayBlockRenderState state,
                           float partialTick, class_243 cameraPos,
                           class_11683.class_11792 crumbling) {
        // Fills the inherited part of the state first, then the display-specific fields below.
        class_11954.method_74399(be, state, crumbling);

        state.boundTrackId = be.getBoundTrackId();
        state.isMaster = be.isMaster();
        state.displayWidth = be.getDisplayWidth();
        state.displayHeight = be.getDisplayHeight();
        state.brightness = be.getBrightness();
        state.opacity = be.getOpacity();
        state.rotation = be.getRotation();
        state.pitch = be.getPitch();
        // Geometry comes from DisplayGeometry rather than raw getters, and the draw step uses it
        // unchanged as its final translation.
        state.projectionDistance = DisplayGeometry.projectionDistance(be);
        state.horizontalOffset = DisplayGeometry.horizontalOffset(be);
        state.verticalOffset = DisplayGeometry.verticalOffset(be);

        // Default: show the whole frame stretched to the quad.
        state.uMin = 0f; state.vMin = 0f; state.uMax = 1f; state.vMax = 1f;
        // Resetting these on every call means the no-crop path always leaves full UVs and a quad
        // of displayWidth by displayHeight, whatever an earlier call stored.
        state.quadX0 = 0f; state.quadY0 = 0f;
        state.quadX1 = state.displayWidth; state.quadY1 = state.displayHeight;

        // Honour the detected content crop: sample only the content sub-rect (no
        // letterbox bars in the texture) AND inset the quad so it keeps
        // the content's aspect ratio — no stretching. Opt-in per display.
        if (be.isAutoCrop() && be.getBoundTrackId() != null) {
            LetterboxDetector.ContentRect crop =
                    StreamTextureManager.getContentRect(be.getBoundTrackId());
            // A full rect needs no work, and zero frame sizes would divide by zero in the UV math
            // below.
            if (crop != null && !crop.isFull()
                    && crop.frameW() > 0 && crop.frameH() > 0) {
                // Pixel crop becomes normalised UVs: a 1920x1080 frame with content at y=140,
                // h=800 gives vMin≈0.13 and vMax≈0.87, while u stays 0..1.
                state.uMin = (float) crop.x() / crop.frameW();
                state.uMax = (float) (crop.x() + crop.w()) / crop.frameW();
                state.vMin = (float) crop.y() / crop.frameH();
                state.vMax = (float) (crop.y() + crop.h()) / crop.frameH();

                // Fit the content's aspect inside the display, centred: wider content keeps the
                // width and shrinks the height, narrower content keeps the height and shrinks the
                // width.
                float fitH = Math.min(state.displayHeight, state.displayWidth / crop.aspect());
                // A 4x3 display with 2.4:1 content gives fitH=min(3, 4/2.4≈1.67)=1.67 and
                // fitW=min(4, 7.2)=4, so yOff≈0.67, xOff=0 and the quad spans x 0..4, y
                // 0.67..2.33.
                float fitW = Math.min(state.displayWidth, state.displayHeight * crop.aspect());
                float yOff = (state.displayHeight - fitH) / 2f;
                float xOff = (state.displayWidth - fitW) / 2f;
                state.quadX0 = xOff;
                state.quadX1 = xOff + fitW;
                state.quadY0 = yOff;
                state.quadY1 = yOff + fitH;
            }
        }
    }

    @Override
    public void method_3569(DisplayBlockRenderState state, class_4587 poseStack,
                          class_11659 collector, class_12075 camera) {
        // A non-master block, or one with no bound track, draws nothing, not even the backdrop.
        if (state.boundTrackId == null || !state.isMaster) return;

        int texId = StreamTextureManager.getTexture(state.boundTrackId);
        // -1 means the track has no texture yet; returning here, before the pose is touched, also
        // skips the backdrop.
        if (texId == -1) return;

        // Resolve the texture location for the track and its render type.
        StreamGlTexture.ensureRegistered(state.boundTrackId, texId,
                StreamTextureManager.getTextureWidth(state.boundTrackId),
                StreamTextureManager.getTextureHeight(state.boundTrackId));
        class_2960 texLocation = StreamGlTexture.locationFor(state.boundTrackId);
        class_1921 renderType = class_1921.method_23028(texLocation);

        // Paired with the call at the end of the method, so the transforms below affect only these
        // two quads.
        poseStack.method_22903();

        // Apply rotation around the block's vertical centre axis (0.5, y, 0.5)
        if (state.rotation != 0) {
            poseStack.method_22904(0.5, 0.0, 0.5);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(-state.rotation));
            poseStack.method_22904(-0.5, 0.0, -0.5);
        }

        // Apply pitch around the X axis at the block center face (0.5, 0.5, 0.0)
        if (state.pitch != 0) {
            // Applied after the yaw step, so the tilt is about the already rotated X axis.
            poseStack.method_22904(0.5, 0.5, 0.0);
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(state.pitch));
            poseStack.method_22904(-0.5, -0.5, 0.0);
        }

        // Also applied in the rotated and pitched frame: the offsets slide the quad across the
        // display's own plane, and the negative z moves it projectionDistance along that frame's
        // -z.
        poseStack.method_46416(state.horizontalOffset, state.verticalOffset, -state.projectionDistance);

        // Brightness scales all three channels equally and is clamped to 0..255: brightness 0.5
        // with opacity 1 gives r=127, a=255, colour 0xFF7F7F7F.
        int r = Math.min(255, Math.max(0, (int) (state.brightness * 255)));
        int a = Math.min(255, Math.max(0, (int) (state.opacity * 255)));
        int color = (a << 24) | (r << 16) | (r << 8) | r;

        int light = 15728880;

        // Capture the per-frame values for the submit lambdas.
        final float uMin = state.uMin;
        final float vMin = state.vMin;
        final float uMax = state.uMax;
        final float vMax = state.vMax;
        // Quad corners: X or Y may be inset to the content aspect.
        final float qx0 = state.quadX0;
        final float qy0 = state.quadY0;
        final float qx1 = state.quadX1;
        final float qy1 = state.quadY1;

        // Video quad at z = 0; the backdrop sheet sits behind it at z = -OFFSET.
        collector.method_73483(poseStack, renderType, (poseEntry, vertexConsumer) -> {
            Matrix4f m = poseEntry.method_23761();
            // The smaller-y vertices take vMax and the larger-y ones vMin, so the frame's first
            // rows appear on the quad's upper edge.
            vertexConsumer.method_22918(m, qx0, qy0, 0)
                    .method_39415(color)
                    .method_22913(uMin, vMax)
                    .method_60803(light);
            vertexConsumer.method_22918(m, qx1, qy0, 0)
                    .method_39415(color)
                    .method_22913(uMax, vMax)
                    .method_60803(light);
            vertexConsumer.method_22918(m, qx1, qy1, 0)
                    .method_39415(color)
                    .method_22913(uMax, vMin)
                    .method_60803(light);
            vertexConsumer.method_22918(m, qx0, qy1, 0)
                    .method_39415(color)
                    .method_22913(uMin, vMin)
                    .method_60803(light);
        });

        class_2960 backdropLoc = DorlaLixVersionAdapter.INSTANCE.createId(
                ScreenBackdrop.NAMESPACE, ScreenBackdrop.TEXTURE_PATH);
        class_1921 backdropType = class_1921.method_23028(backdropLoc);

        float bz = -ScreenBackdrop.OFFSET;
        collector.method_73483(poseStack, backdropType, (poseEntry, vertexConsumer) -> {
            Matrix4f m = poseEntry.method_23761();
            // Same corners as the video quad, so the backdrop follows any aspect inset, but listed
            // in the opposite winding order, using the whole texture tinted by
            // ScreenBackdrop.ARGB.
            vertexConsumer.method_22918(m, qx0, qy0, bz).method_39415(ScreenBackdrop.ARGB).method_22913(0, 0).method_60803(light);
            vertexConsumer.method_22918(m, qx0, qy1, bz).method_39415(ScreenBackdrop.ARGB).method_22913(0, 1).method_60803(light);
            vertexConsumer.method_22918(m, qx1, qy1, bz).method_39415(ScreenBackdrop.ARGB).method_22913(1, 1).method_60803(light);
            vertexConsumer.method_22918(m, qx1, qy0, bz).method_39415(ScreenBackdrop.ARGB).method_22913(1, 0).method_60803(light);
        });

        poseStack.method_22909();
    }

    public boolean method_3563() {
        return true;
    }

    public int method_33893() {
        return 80;
    }

    /**
     * The shared infinite box keeps the display's bounds from being limited to its block, even
     * when offsets or projection distance move the quad away from it.
     */
    public class_238 getRenderBoundingBox(DisplayBlockEntity blockEntity) {
        return INFINITE_BOUNDS;
    }
}
