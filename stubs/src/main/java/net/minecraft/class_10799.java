// Stand-in for Minecraft's RenderPipelines (net.minecraft.class_10799) in the stand-in host, not the real thing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    /** GUI_TEXTURED */
    public static final RenderPipeline field_56883 = new RenderPipeline();

    private class_10799() {}
}
