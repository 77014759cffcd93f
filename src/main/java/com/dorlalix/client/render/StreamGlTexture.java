/*
 * Maps a track id to a texture location under dynamic/ in the "dorlalix" namespace.
 */
package com.dorlalix.client.render;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_2960;

public class StreamGlTexture {

    public static class_2960 locationFor(String trackId) {
        // Anything outside lowercase letters, digits and _/.- becomes an underscore, so "Cam:1"
        // gives "_am_1".
        String safe = trackId.replaceAll("[^a-z0-9_/.-]", "_");
        return DorlaLixVersionAdapter.INSTANCE.createId("dorlalix", "dynamic/" + safe);
    }

    public static void ensureRegistered(String trackId, int texId, int width, int height) {
    }

    public static void clearCache() {
    }
}
