// Stand-in for Minecraft's DrawContext (net.minecraft.class_332) in the stand-in host, not the real thing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import standin.Out;

/** Shapes and textures draw nothing; every text drawn is printed as a [text] line. */
public final class class_332 {
    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    /** fillGradient(x1, y1, x2, y2, colorTop, colorBottom) */
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {}

    /** drawHorizontalLine(x1, x2, y, color) */
    public void method_51738(int x1, int x2, int y, int color) {}

    /** drawVerticalLine(x, y1, y2, color) */
    public void method_51742(int x, int y1, int y2, int color) {}

    /** enableScissor(x1, y1, x2, y2) */
    public void method_44379(int x1, int y1, int x2, int y2) {}

    /** disableScissor() */
    public void method_44380() {}

    /** drawTexture(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {}

    /** drawCenteredTextWithShadow(renderer, text, centerX, y, color) */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        // Renderer, position, colour and shadow are ignored. Only the string is printed, where the
        // real method draws it.
        Out.lines("[text]", text.getString());
    }

    /** drawText(renderer, text, x, y, color, shadow) */
    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        Out.lines("[text]", text.getString());
    }

    /** drawText(renderer, string, x, y, color, shadow) */
    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        Out.lines("[text]", text);
    }

    /** drawText(renderer, orderedText, x, y, color, shadow) */
    public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        Out.lines("[text]", text.text());
    }
}
