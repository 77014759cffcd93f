package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.VoiceClientManager;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * HUD overlay showing stream status.
 * Shows "LIVE" when streaming and a mic indicator while the mic is not off.
 * Shows viewer names when streaming.
 * Shows "N streaming nearby" when watching others.
 */
public final class StreamIndicatorOverlay {
    private static final int MAX_DISPLAYED_VIEWERS = 5;

    private StreamIndicatorOverlay() {}

    /**
     * Draws top-down from a 4px margin; each indicator shown advances y by 12, so MIC sits under
     * LIVE only when LIVE is drawn.
     */
    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        int screenWidth = client.method_22683().method_4486();
        int x = 4;
        int y = 4;
        int iconOffset = 10;

        boolean streaming = DorlaLixClientState.isStreaming();

        // LIVE indicator (only when streaming)
        if (streaming && DorlaLixClientConfig.isShowLiveIndicator()) {
            // Red dot + "LIVE"
            fillDot(context, x + 3, y + 3, 3, 0xFFFF3333);
            class_2561 liveText = class_2561.method_43470("LIVE").method_27692(class_124.field_1061);
            // Text starts 10px right of the icon and 1px higher so the 6px-tall icon lines up with
            // the glyph row.
            context.method_51439(client.field_1772, liveText, x + iconOffset, y - 1, 0xFFFF3333, true);
            y += 12;
        }

        // Mic indicator (only when the mic is not off and the indicator is enabled)
        VoiceClientManager.MicState micState = VoiceClientManager.getMicState();
        if (micState != VoiceClientManager.MicState.OFF && DorlaLixClientConfig.isShowMicIndicator()) {
            boolean muted = micState == VoiceClientManager.MicState.MUTED;
            boolean talking = VoiceClientManager.isMicSpeaking();
            // Grey is used both when muted and when the mic is open but silent; green marks only
            // active speech.
            int color = muted ? 0xFF888888 : (talking ? 0xFF33DD55 : 0xFF888888);
            String label = muted ? "MUTED" : "MIC";
            if (muted) {
                // Filled square for muted
                context.method_25294(x, y, x + 6, y + 6, color);
            } else {
                // Circle for unmuted
                fillDot(context, x + 3, y + 3, 3, color);
            }
            context.method_51439(client.field_1772, class_2561.method_43470(label), x + iconOffset, y - 1, color, true);
            y += 12;
        }

        // Stream indicator on right side — show viewer info or nearby streamers
        if (streaming) {
            // Show viewer names
            List<String> viewerNames = DorlaLixClientState.getViewerNames();
            // An empty viewer list draws nothing rather than a bare "Visible to:" label.
            if (!viewerNames.isEmpty()) {
                String text = formatViewerText(viewerNames);
                int textWidth = client.field_1772.method_1727(text);
                // Right-aligns with a 4px margin; text wider than the screen gives a negative x
                // and clips on the left.
                int rightX = screenWidth - textWidth - 4;
                context.method_51433(client.field_1772, text, rightX, 4, 0xFFAAAAAA, true);
            }
        } else {
            // Show nearby streamer count (when watching others)
            int nearby = DorlaLixClientState.getVisibleStreamerCount();
            // A zero or negative count draws nothing.
            if (nearby > 0) {
                String text = nearby + " streaming nearby";
                int textWidth = client.field_1772.method_1727(text);
                int rightX = screenWidth - textWidth - 4;
                context.method_51433(client.field_1772, text, rightX, 4, 0xFFAAAAAA, true);
            }
        }
    }

    /**
     * Fills every pixel whose centre offset lies inside the circle; radius 3 covers a 7x7 box, 29
     * pixels.
     */
    private static void fillDot(class_332 context, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dy * dy <= radius * radius) {
                    context.method_25294(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                }
            }
        }
    }

    private static String formatViewerText(List<String> names) {
        // Lists up to five names in full; with eight names it shows the first five and " +3 more".
        if (names.size() <= MAX_DISPLAYED_VIEWERS) {
            return "Visible to: " + String.join(", ", names);
        }
        // subList is a view over names, read at once by join before the method returns.
        List<String> displayed = names.subList(0, MAX_DISPLAYED_VIEWERS);
        int hidden = names.size() - MAX_DISPLAYED_VIEWERS;
        return "Visible to: " + String.join(", ", displayed) + " +" + hidden + " more";
    }
}
