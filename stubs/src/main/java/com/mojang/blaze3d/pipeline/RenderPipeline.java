// Stand-in for Mojang's RenderPipeline (com.mojang.blaze3d.pipeline.RenderPipeline) in the stand-in host, not the real thing.
package com.mojang.blaze3d.pipeline;

/** A named drawing pipeline; nothing is drawn. */
public final class RenderPipeline {
    public RenderPipeline() {}
}
