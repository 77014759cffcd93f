/*
 * Shows a centred card after a session that states how long it lasted. It offers one button that
 * opens the support screen and one that returns to the parent. The panel bounds are computed once
 * in init and kept in fields, so the background pass draws the gradient, bevelled border, title
 * and wrapped body text at the place where the buttons were laid out. Closing the screen also
 * returns straight to the parent.
 */
package com.dorlalix.client.screen;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class PostSessionCardScreen extends class_437 {

    private static final int PANEL_PADDING = 16;
    private static final int LINE_HEIGHT = 12;

    private static final int TITLE_COLOR = 0xFFFFD700;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int GRADIENT_TOP = 0xD0080808;
    private static final int GRADIENT_BOTTOM = 0xC0181818;
    private static final int BORDER_LIGHT = 0xFF606060;
    private static final int BORDER_DARK = 0xFF202020;
    private static final int BORDER_INNER = 0xFF505050;

    private final class_437 parent;
    private final long sessionDurationMs;
    /**
     * Set in init and read in the background pass; they stay zero until init has run.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;

    public PostSessionCardScreen(class_437 parent, long sessionDurationMs) {
        super(class_2561.method_43471("dorlalix.support.title"));
        this.parent = parent;
        this.sessionDurationMs = sessionDurationMs;
    }

    @Override
    protected void method_25426() {
        // The card is capped at 380 by 150 but keeps a 20-pixel margin inside small windows, e.g.
        // a 300-wide window gives a 260-wide panel.
        panelWidth = Math.min(380, this.field_22789 - 40);
        panelHeight = Math.min(150, this.field_22790 - 40);
        panelLeft = (this.field_22789 - panelWidth) / 2;
        panelTop = (this.field_22790 - panelHeight) / 2;

        // Buttons sit 28 pixels above the panel bottom, left-aligned after the padding, and each
        // is as wide as its label plus 18 pixels.
        int buttonRowY = panelTop + panelHeight - 28;
        int spacing = 6;
        class_2561 supportLabel = class_2561.method_43471("dorlalix.support.postsession.support")
                .method_27694(s -> s.method_10982(true));
        class_2561 laterLabel = class_2561.method_43471("dorlalix.support.postsession.later");

        int supportW = this.field_22793.method_27525(supportLabel) + 18;
        int laterW = this.field_22793.method_27525(laterLabel) + 18;
        int x = panelLeft + PANEL_PADDING;

        class_4185 supportBtn = class_4185.method_46430(supportLabel, btn ->
                this.field_22787.method_1507(new SupportScreen(parent))
        ).method_46434(x, buttonRowY, supportW, 20).method_46431();
        this.method_37063(supportBtn);
        x += supportW + spacing;

        class_4185 laterBtn = class_4185.method_46430(laterLabel, btn ->
                this.field_22787.method_1507(parent)
        ).method_46434(x, buttonRowY, laterW, 20).method_46431();
        this.method_37063(laterBtn);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);

        graphics.method_25296(panelLeft, panelTop,
                panelLeft + panelWidth, panelTop + panelHeight,
                GRADIENT_TOP, GRADIENT_BOTTOM);

        // Light top and left edges, dark bottom and right edges, and an inner light line one pixel
        // in give the panel a raised look.
        graphics.method_51738(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.method_51742(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        graphics.method_51738(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.method_51742(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.method_51738(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
        graphics.method_51742(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

        int textX = panelLeft + PANEL_PADDING;
        int contentWidth = panelWidth - PANEL_PADDING * 2;
        int y = panelTop + PANEL_PADDING;

        // The duration is formatted in code and passed into the translation as an argument, and
        // the title gets bold gold styling.
        class_2561 title = class_2561.method_43469("dorlalix.support.postsession.title",
                formatDuration(sessionDurationMs))
                .method_27694(s -> s.method_36139(TITLE_COLOR).method_10982(true));
        graphics.method_51439(this.field_22793, title, textX, y, TITLE_COLOR, false);
        y += LINE_HEIGHT + 8;

        class_2561 body = class_2561.method_43471("dorlalix.support.postsession.body")
                .method_27694(s -> s.method_36139(TEXT_COLOR));
        // The body is wrapped to the panel width minus the padding on both sides, and each wrapped
        // line moves y down by LINE_HEIGHT.
        List<class_5481> bodyLines = this.field_22793.method_1728(body, contentWidth);
        for (class_5481 line : bodyLines) {
            graphics.method_51430(this.field_22793, line, textX, y, TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Rounds to whole minutes with a floor of five, so 90 seconds rounds to 2 and shows as 5
     * minutes. From 60 minutes on it splits into hours and minutes, e.g. 125 gives 2 hours and 5
     * minutes, and exactly 60 gives 1 hour.
     */
    static String formatDuration(long ms) {
        long totalMinutes = Math.max(5, Math.round(ms / 60_000.0));
        if (totalMinutes < 60) {
            return totalMinutes + " minutes";
        }
        long hours = totalMinutes / 60;
        long mins = totalMinutes % 60;
        String h = hours == 1 ? "1 hour" : hours + " hours";
        if (mins == 0) {
            return h;
        }
        return h + " and " + mins + " minutes";
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
