package com.dorlalix.client.render;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Minecraft DynamicTextures that hold camera frame data.
 *
 * Each track gets a persistent DynamicTexture registered with the Minecraft
 * TextureManager. Raw RGBA pixels are copied into its NativeImage with a
 * direct memory copy.
 *
 * Textures are reused across frames and only recreated when dimensions change.
 */
public final class StreamTextureManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");

    /**
     * Keeps the image, texture and size together so a size change can be detected and the old
     * texture closed.
     */
    private record TrackTexture(class_1043 dynamicTexture, class_2960 location, class_1011 pixels, int width, int height) {}

    private static final Map<String, TrackTexture> textures = new ConcurrentHashMap<>();
    /**
     * Counts frames across all tracks; used only to throttle logging and not synchronised.
     */
    private static int frameCount = 0;

    private StreamTextureManager() {}

    /**
     * Uploads a camera frame to a Minecraft DynamicTexture via direct memory copy.
     * Creates the texture on first call for a given trackId.
     * Reuses the texture for subsequent frames at the same resolution.
     */
    public static void uploadFrame(String trackId, ByteBuffer rgba, int width, int height) {
        // Any failure is logged and the frame dropped, so one bad frame does not break the render
        // loop.
        try {
            TrackTexture tex = textures.get(trackId);

            // Recreate if dimensions changed or first frame
            if (tex == null || tex.width() != width || tex.height() != height) {
                // Closes the old texture before replacing it so its native image and GPU memory
                // are released.
                if (tex != null) {
                    tex.dynamicTexture().close();
                }
                tex = createTexture(trackId, width, height);
                // The new texture is registered under the same location, replacing the old entry.
                textures.put(trackId, tex);
                LOGGER.info("[DorlaLix] Created DynamicTexture for {} ({}x{})", trackId, width, height);
            }

            // Bulk copy RGBA pixels directly into the NativeImage's memory
            class_1011 pixels = tex.pixels();
            if (pixels == null) {
                LOGGER.warn("[DorlaLix] NativeImage is null for {}", trackId);
                return;
            }

            // Four bytes per RGBA pixel: 1280x720 needs 3,686,400 bytes. Large sizes overflow int.
            int dataSize = width * height * 4;
            // A short buffer is skipped entirely, since the raw copy would read past its end.
            if (rgba.remaining() < dataSize) {
                LOGGER.warn("[DorlaLix] ByteBuffer too small: {} < {} for {}", rgba.remaining(), dataSize, trackId);
                return;
            }

            // Direct memcpy from native pixel buffer to NativeImage memory
            long dstAddr = pixels.method_67769();
            // memAddress points at the buffer's current position, so the copy starts there and the
            // position does not move.
            long srcAddr = MemoryUtil.memAddress(rgba);
            // The copy assumes byte order matches the NativeImage's own pixel layout; no
            // conversion is done.
            MemoryUtil.memCopy(srcAddr, dstAddr, dataSize);

            // Upload to GPU
            tex.dynamicTexture().method_4524();

            frameCount++;
            // Logs once every 300 frames to keep the log readable at video frame rates.
            if (frameCount % 300 == 0) {
                LOGGER.info("[DorlaLix] Frame {} uploaded for {} ({}x{}, buf remaining={})",
                        frameCount, trackId, width, height, rgba.remaining());
            }
        } catch (Exception e) {
            LOGGER.error("[DorlaLix] uploadFrame failed for {}: {}", trackId, e.getMessage(), e);
        }
    }

    private static TrackTexture createTexture(String trackId, int width, int height) {
        // Strips characters that are invalid in texture names; "camera-ab:c" becomes
        // "sc_camera-ab_c".
        String safeName = "sc_" + trackId.replaceAll("[^a-zA-Z0-9_-]", "_");
        class_1043 dynTex = new class_1043(safeName, width, height, false);

        // Fill with opaque black so the texture starts from defined pixels
        class_1011 pixels = dynTex.method_4525();
        if (pixels != null) {
            pixels.method_4326(0, 0, width, height, 0xFF000000);
        }
        dynTex.method_4524();

        class_2960 loc = StreamGlTexture.locationFor(trackId);
        class_310.method_1551().method_1531().method_4616(loc, dynTex);
        LOGGER.info("[DorlaLix] Registered DynamicTexture at {} (pixels={}, zero-filled)", loc, pixels != null ? "OK" : "NULL");
        return new TrackTexture(dynTex, loc, pixels, width, height);
    }

    /**
     * Returns 1 if a texture exists for the track, -1 otherwise.
     */
    public static int getTexture(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? 1 : -1;
    }

    public static int getTextureWidth(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? tex.width() : 0;
    }

    public static int getTextureHeight(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? tex.height() : 0;
    }

    private static final Map<String, LetterboxDetector.ContentRect> contentRects = new ConcurrentHashMap<>();

    public static void setContentRect(String trackId, LetterboxDetector.ContentRect rect) {
        // Null rectangles are ignored, keeping the previous rectangle.
        if (rect != null) contentRects.put(trackId, rect);
    }

    public static LetterboxDetector.ContentRect getContentRect(String trackId) {
        return contentRects.get(trackId);
    }

    public static void removeTrack(String trackId) {
        TrackTexture tex = textures.remove(trackId);
        if (tex != null) {
            tex.dynamicTexture().close();
        }
        contentRects.remove(trackId);
    }

    public static void cleanup() {
        for (TrackTexture tex : textures.values()) {
            tex.dynamicTexture().close();
        }
        textures.clear();
        contentRects.clear();
        // Resets the log throttle along with the textures.
        frameCount = 0;
    }
}
