package com.dorlalix.client.render;

public final class ScreenBackdrop {
    private ScreenBackdrop() {}

    /**
     * Dark grey tint, fully opaque, applied to the backdrop texture.
     */
    public static final int R = 16, G = 16, B = 16, A = 255;

    public static final int ARGB = (A << 24) | (R << 16) | (G << 8) | B;

    /**
     * Gap between video and backdrop in block units; a gap too small would let the two planes
     * z-fight.
     */
    public static final float OFFSET = 0.01f;

    /**
     * Texture namespace differs from the "dorlalix" namespace used for stream textures.
     */
    public static final String NAMESPACE = "dorlalix-server";

    public static final String TEXTURE_PATH = "textures/misc/backdrop_white.png";
}
