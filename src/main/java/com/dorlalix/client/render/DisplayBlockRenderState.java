package com.dorlalix.client.render;

import net.minecraft.class_11954;

/**
 * Snapshot of one display's settings copied from the block entity each frame, so rendering reads
 * only this state and never the entity.
 */
public class DisplayBlockRenderState extends class_11954 {
    public String boundTrackId;
    public boolean isMaster;
    public int displayWidth;
    public int displayHeight;
    public float brightness;
    public float opacity;
    public int rotation;
    public int pitch;
    public float projectionDistance;
    public float horizontalOffset;
    public float verticalOffset;
    // Content UV region within the video frame. Full 0..1 = no crop.
    public float uMin = 0f;
    public float vMin = 0f;
    public float uMax = 1f;
    public float vMax = 1f;
    // Coords of the quad's corners, inset so the displayed video
    // keeps its content aspect inside the display.
    public float quadX0 = 0f;
    public float quadY0 = 0f;
    public float quadX1 = 0f;
    public float quadY1 = 0f;
}
