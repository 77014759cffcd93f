/*
 * Shows a centered panel with two tabs, a scrollable body and a row of three buttons, and starts
 * looping music when laid out. method_25426 computes all geometry from field_22789 and field_22790
 * (panel, tab hit ranges, content area, button positions) and stores it in fields that the drawing
 * and mouse handlers read later. method_25420 draws the frame and the active tab's body and
 * measures the body's height into contentHeight while drawing. The scroll, click and drag
 * handlers, and the next draw, use that height to decide whether a scrollbar exists and to clamp
 * scrollOffset. method_25432 stops the music and, when asked at construction, sends how many whole
 * seconds passed since the screen was built.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.SupportAudio;
import com.dorlalix.client.compat.ScreenWidgets;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.SupportCloseC2S;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The support screen with two tabs:
 *
 * <ul>
 *   <li><b>Support</b> — intro text, status box, what support pays for, founders note.</li>
 *   <li><b>Backers</b> — backer names, a placeholder card and the next-refresh stamp.</li>
 * </ul>
 *
 * <p>A Patreon / Discord / Close button row sits below the tabs. Reuses
 * {@link ScreenWidgets#openUri(String)} for the external links.
 */
public class SupportScreen extends DorlaLixScreen {

    private static final int PANEL_PADDING = 20;
    private static final int LINE_HEIGHT = 12;
    private static final int SECTION_SPACING = 14;
    /**
     * Space under the content area for the button row, which sits 28 px above the panel bottom and
     * is 20 px tall.
     */
    private static final int BOTTOM_RESERVED = 40;

    private static final int TITLE_COLOR = 0xFFFFD700;
    private static final int SECTION_COLOR = 0xFF55FFFF;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int BULLET_COLOR = 0xFFAAAAAA;
    private static final int MUTED_COLOR = 0xFF888888;
    private static final int MUTED_LIGHT_COLOR = 0xFFAAAAAA;
    private static final int EMPTY_STATE_COLOR = 0xFF555555;
    private static final int CORAL_COLOR = 0xFFF09595;
    private static final int STATUS_BOX_BG = 0xFF141414;
    private static final int TAB_INACTIVE_COLOR = 0xFF888888;
    private static final int DIVIDER_COLOR = 0xFF2A2A2A;
    private static final int REFRESH_STAMP_COLOR = 0xFF666666;

    private static final int GRADIENT_TOP = 0xD0080808;
    private static final int GRADIENT_BOTTOM = 0xC0181818;
    private static final int BORDER_LIGHT = 0xFF606060;
    private static final int BORDER_DARK = 0xFF202020;
    private static final int BORDER_INNER = 0xFF505050;

    /**
     * Width of the scrollbar track; the body loses this plus 4 px of width when a scrollbar is
     * needed.
     */
    private static final int SCROLLBAR_WIDTH = 6;
    /**
     * Pixels moved per unit of wheel input in scMouseScrolled.
     */
    private static final int SCROLL_SPEED = 10;

    private enum Tab {
        SUPPORT,
        BACKERS
    }

    /**
     * Pixels the body is shifted upward; kept within 0 and contentHeight minus contentAreaHeight
     * by every writer except a tab switch, which resets it to 0.
     */
    private double scrollOffset = 0;
    /**
     * Height of the body as last drawn, written only in method_25420; it stays 0 until the first
     * draw, so no scrollbar exists or can be dragged before then.
     */
    private int contentHeight = 0;
    private boolean isDraggingScrollbar = false;

    /**
     * Layout values below are recomputed in method_25426 and only read elsewhere, so a resize that
     * reruns method_25426 moves everything together.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;
    private int contentAreaTop, contentAreaBottom, contentAreaHeight;
    private int tabStripY;
    private int supportTabLeft, supportTabRight;
    private int backersTabLeft, backersTabRight;

    /** Backer names shown on the Backers tab. */
    private static final List<String> BACKERS = List.of();

    private final class_437 parent;
    private Tab activeTab = Tab.SUPPORT;
    /**
     * When true, the time the screen stayed open is sent to the server on close
     * ({@link SupportCloseC2S}).
     */
    private final boolean reportView;
    /** {@link System#currentTimeMillis()} stamp captured at construction. Drives the on-close duration ping. */
    private final long openMillis;

    public SupportScreen(class_437 parent) {
        // Defaults to not reporting the open duration.
        this(parent, false);
    }

    public SupportScreen(class_437 parent, boolean reportView) {
        super(class_2561.method_43471("dorlalix.support.title"));
        this.parent = parent;
        this.reportView = reportView;
        // Taken at construction rather than at first display, so any delay before showing counts
        // toward the reported duration.
        this.openMillis = System.currentTimeMillis();
    }

    @Override
    protected void method_25426() {
        // Panel is capped at 440 by 380 and otherwise keeps a 20 px margin on each side; with
        // field_22789 at 320 and field_22790 at 240 it is 280 by 200 at left 20, top 20.
        panelWidth = Math.min(440, field_22789 - 40);
        panelHeight = Math.min(380, field_22790 - 40);
        panelLeft = (field_22789 - panelWidth) / 2;
        panelTop = (field_22790 - panelHeight) / 2;

        tabStripY = panelTop + PANEL_PADDING;
        // Content starts one text line plus 6 px below the tab strip; in the 320 by 240 example
        // tabStripY is 40, contentAreaTop 58, contentAreaBottom 180 and contentAreaHeight 122.
        contentAreaTop = tabStripY + LINE_HEIGHT + 6;
        contentAreaBottom = panelTop + panelHeight - BOTTOM_RESERVED;
        contentAreaHeight = contentAreaBottom - contentAreaTop;
        // Clamp the scroll offset to the current content on resize.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - contentAreaHeight)));

        class_2561 supportLabel = class_2561.method_43471("dorlalix.support.tab.support");
        class_2561 backersLabel = class_2561.method_43471("dorlalix.support.tab.backers");
        int supportLabelWidth = field_22793.method_27525(supportLabel);
        int backersLabelWidth = field_22793.method_27525(backersLabel);
        int tabPad = 6;
        int tabGap = 18;
        int supportTabWidth = supportLabelWidth + tabPad * 2;
        int backersTabWidth = backersLabelWidth + tabPad * 2;
        int totalTabRow = supportTabWidth + tabGap + backersTabWidth;
        // Both tabs are centered as one row inside the panel; label widths 40 and 44 give tab
        // widths 52 and 56, a row of 52 + 18 + 56 = 126, and with panelLeft 20 and panelWidth 280
        // the row starts at 20 + 77 = 97.
        int tabsLeft = panelLeft + (panelWidth - totalTabRow) / 2;
        supportTabLeft = tabsLeft;
        supportTabRight = supportTabLeft + supportTabWidth;
        backersTabLeft = supportTabRight + tabGap;
        backersTabRight = backersTabLeft + backersTabWidth;

        // Button row: Patreon (bold), Discord, Close.
        int buttonY = panelTop + panelHeight - 28;
        int buttonPad = 6;
        class_2561 patreonLabel = class_2561.method_43471("dorlalix.support.button.patreon")
                .method_27694(style -> style.method_10982(true));
        class_2561 discordLabel = class_2561.method_43471("dorlalix.support.button.discord");
        class_2561 closeLabel = class_2561.method_43471("dorlalix.support.button.close");
        int patreonWidth = field_22793.method_27525(patreonLabel) + buttonPad * 3;
        int discordWidth = field_22793.method_27525(discordLabel) + buttonPad * 3;
        int closeWidth = field_22793.method_27525(closeLabel) + buttonPad * 3;
        // Each button is its label width plus 18 px, and the two 6 px gaps between buttons are
        // added to center the whole row.
        int totalButtonWidth = patreonWidth + discordWidth + closeWidth + buttonPad * 2;
        // The row is centered on field_22789 rather than on the panel; the panel is centered the
        // same way, so both line up.
        int buttonsLeft = (field_22789 - totalButtonWidth) / 2;

        int x = buttonsLeft;
        // The first two buttons open external pages through ScreenWidgets.openUri; only the third
        // changes screens.
        this.method_37063(class_4185.method_46430(patreonLabel, btn -> ScreenWidgets.openUri("https://www.patreon.com/example/join"))
                .method_46434(x, buttonY, patreonWidth, 20)
                .method_46431());
        x += patreonWidth + buttonPad;

        this.method_37063(class_4185.method_46430(discordLabel, btn -> ScreenWidgets.openUri("https://discord.gg/example"))
                .method_46434(x, buttonY, discordWidth, 20)
                .method_46431());
        x += discordWidth + buttonPad;

        // Returns to the screen given at construction, the same step method_25419 takes.
        this.method_37063(class_4185.method_46430(closeLabel, btn -> this.field_22787.method_1507(parent))
                .method_46434(x, buttonY, closeWidth, 20)
                .method_46431());

        // Start the music loop.
        SupportAudio.play();
    }

    /**
     * Stops the music when the screen closes and, when {@link #reportView} is set, reports how long
     * the screen stayed open via {@link SupportCloseC2S}.
     */
    @Override
    public void method_25432() {
        SupportAudio.stop();
        if (reportView) {
            try {
                // Integer division truncates, so 65400 ms reports 65 seconds; the outer max keeps
                // a clock that moved backwards from yielding a negative count.
                int durationSeconds = (int) Math.max(0L, (System.currentTimeMillis() - openMillis) / 1000L);
                // Wrapped so a failed send cannot stop super.method_25432 from running below.
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new SupportCloseC2S(durationSeconds));
            } catch (Throwable ignored) {
                // Best-effort: closing the screen must never throw.
            }
        }
        // Runs after the music stop and the optional report, whatever the report did.
        super.method_25432();
    }

    private void switchTab(Tab tab) {
        // Clicking the tab already shown keeps the current scroll position.
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        // The new tab starts at its top; needsScroll in the next draw still uses the old tab's
        // height until that draw measures the new body.
        scrollOffset = 0;
        // contentHeight is recomputed during render — fine, the tab body determines its own height.
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);

        // Gradient fill, then a light top and left edge, a dark bottom and right edge, and an
        // inner line one pixel in on the top and left.
        graphics.method_25296(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, GRADIENT_TOP, GRADIENT_BOTTOM);
        graphics.method_51738(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.method_51742(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        graphics.method_51738(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.method_51742(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.method_51738(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
        graphics.method_51742(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

        // The tab strip is drawn before the content region is set up, so scrolled content never
        // covers it.
        renderTabStrip(graphics);

        // The body is drawn between this call, given the content-area rectangle inside the border,
        // and method_44380 below; the scrollbar is drawn after that second call.
        graphics.method_44379(panelLeft + 1, contentAreaTop, panelLeft + panelWidth - 1, contentAreaBottom);

        // Read before the body is drawn, so it reflects the height measured in the previous draw.
        boolean needsScroll = contentHeight > contentAreaHeight;
        // Text narrows by the scrollbar width plus 4 px only when a scrollbar is shown, which can
        // change wrapping and so the measured height.
        int reservedScrollbarSpace = needsScroll ? SCROLLBAR_WIDTH + 4 : 0;
        int textLeft = panelLeft + PANEL_PADDING;
        int textWidth = panelWidth - PANEL_PADDING * 2 - reservedScrollbarSpace;
        // Shifting the start up by the offset scrolls the body; with offset 89 and contentAreaTop
        // 58 drawing starts at y = -31.
        int startY = contentAreaTop - (int) scrollOffset;

        int endY;
        if (activeTab == Tab.SUPPORT) {
            endY = renderSupportBody(graphics, textLeft, startY, textWidth);
        } else {
            endY = renderBackersBody(graphics, textLeft, startY, textWidth);
        }
        // Both body renderers return the y below their last row, so this difference is the full
        // body height independent of the offset.
        contentHeight = endY - startY;

        graphics.method_44380();

        if (needsScroll) {
            renderScrollbar(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the [Support] / [Backers] tab strip + underline beneath the active tab. */
    private void renderTabStrip(class_332 graphics) {
        class_2561 supportLabel = class_2561.method_43471("dorlalix.support.tab.support");
        class_2561 backersLabel = class_2561.method_43471("dorlalix.support.tab.backers");

        int supportActiveColor = activeTab == Tab.SUPPORT ? TITLE_COLOR : TAB_INACTIVE_COLOR;
        int backersActiveColor = activeTab == Tab.BACKERS ? TITLE_COLOR : TAB_INACTIVE_COLOR;
        // Labels sit 6 px inside each tab, matching tabPad in method_25426 so the text is centered
        // in its hit range.
        int supportLabelLeft = supportTabLeft + 6;
        int backersLabelLeft = backersTabLeft + 6;
        graphics.method_51439(field_22793, supportLabel, supportLabelLeft, tabStripY, supportActiveColor, false);
        graphics.method_51439(field_22793, backersLabel, backersLabelLeft, tabStripY, backersActiveColor, false);

        // Active-tab underline, 2px tall, full tab width.
        int underlineY = tabStripY + LINE_HEIGHT + 2;
        if (activeTab == Tab.SUPPORT) {
            graphics.method_25294(supportTabLeft, underlineY, supportTabRight, underlineY + 2, TITLE_COLOR);
        } else {
            graphics.method_25294(backersTabLeft, underlineY, backersTabRight, underlineY + 2, TITLE_COLOR);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Support tab body                                                     */
    /* ------------------------------------------------------------------ */

    private int renderSupportBody(class_332 graphics, int textLeft, int startY, int textWidth) {
        // 8 px top margin inside the content area; every drawing step below returns or advances y
        // so sections stack.
        int y = startY + 8;

        // Intro paragraph, full-width below the tab strip.
        y = drawParagraph(graphics, textLeft, y, textWidth,
                class_2561.method_43471("dorlalix.support.intro").method_27694(s -> s.method_36139(TEXT_COLOR)),
                TEXT_COLOR);
        y += SECTION_SPACING;

        // Status box.
        y = renderStatusBox(graphics, textLeft, y, textWidth);
        y += SECTION_SPACING;

        // What the money pays for.
        graphics.method_51439(field_22793,
                class_2561.method_43471("dorlalix.support.section.paysfor")
                        .method_27694(s -> s.method_36139(SECTION_COLOR).method_10982(true)),
                textLeft, y, SECTION_COLOR, true);
        // Section headings take one line plus 4 px before the first bullet.
        y += LINE_HEIGHT + 4;
        y = renderBullet(graphics, textLeft, y, textWidth, "dorlalix.support.bullet.bandwidth");
        y = renderBullet(graphics, textLeft, y, textWidth, "dorlalix.support.bullet.hosting");
        y = renderBullet(graphics, textLeft, y, textWidth, "dorlalix.support.bullet.features");
        y = renderBullet(graphics, textLeft, y, textWidth, "dorlalix.support.bullet.time");
        y += SECTION_SPACING;

        // Founders note.
        graphics.method_51439(field_22793,
                class_2561.method_43471("dorlalix.support.section.founders")
                        .method_27694(s -> s.method_36139(SECTION_COLOR).method_10982(true)),
                textLeft, y, SECTION_COLOR, true);
        y += LINE_HEIGHT + 4;
        y = drawParagraph(graphics, textLeft, y, textWidth,
                class_2561.method_43471("dorlalix.support.founders.body").method_27694(s -> s.method_36139(TEXT_COLOR)),
                TEXT_COLOR);

        return y;
    }

    /**
     * Renders the status block. Coral left accent over a dark tile, headline in white, sub-line in
     * muted gray.
     *
     * @return the y position of the bottom of the box.
     */
    private int renderStatusBox(class_332 graphics, int textLeft, int startY, int textWidth) {
        final int boxLeft = textLeft;
        final int boxRight = textLeft + textWidth;
        final int boxTop = startY;
        final int innerPadding = 14;
        final int accentWidth = 3;
        final int verticalPad = 12;

        class_2561 eyebrow = class_2561.method_43471("dorlalix.support.status.eyebrow");
        class_2561 headline = class_2561.method_43471("dorlalix.support.status.headline");
        class_2561 body = class_2561.method_43471("dorlalix.support.status.body");

        // Body text width loses padding on both sides and the accent bar; with textWidth 240 this
        // is 240 - 28 - 3 = 209.
        int innerTextWidth = textWidth - innerPadding * 2 - accentWidth;
        List<class_5481> bodyLines = field_22793.method_1728(body, innerTextWidth);
        // Block height: eyebrow (1) + headline (1) + body (n) lines, with light gaps between groups.
        int rowsTotal = 1 + 1 + bodyLines.size();
        int gap = 4;
        // Height is computed before drawing so the tile can be filled first; with three body lines
        // rowsTotal is 5 and the box is 24 + 60 + 8 = 92 px.
        int boxHeight = verticalPad * 2 + LINE_HEIGHT * rowsTotal + gap * 2;

        // Tile + left coral accent block.
        graphics.method_25294(boxLeft, boxTop, boxRight, boxTop + boxHeight, STATUS_BOX_BG);
        // The accent bar is drawn over the left edge of the tile, so its order after the tile fill
        // matters.
        graphics.method_25294(boxLeft, boxTop, boxLeft + accentWidth, boxTop + boxHeight, CORAL_COLOR);

        int y = boxTop + verticalPad;
        int textStartX = boxLeft + accentWidth + innerPadding;
        // method_27661 is applied before styling, so the color and bold set here go onto that copy
        // and not onto eyebrow or headline.
        graphics.method_51439(field_22793, eyebrow.method_27661().method_27694(s -> s.method_36139(MUTED_COLOR)), textStartX, y, MUTED_COLOR, false);
        y += LINE_HEIGHT + gap;
        graphics.method_51439(field_22793, headline.method_27661().method_27694(s -> s.method_36139(TEXT_COLOR).method_10982(true)), textStartX, y, TEXT_COLOR, false);
        y += LINE_HEIGHT + gap;
        for (class_5481 line : bodyLines) {
            graphics.method_51430(field_22793, line, textStartX, y, BULLET_COLOR, false);
            y += LINE_HEIGHT;
        }
        // Returns from the precomputed height rather than the running y, which ends a bottom
        // padding plus two gaps short of it.
        return boxTop + boxHeight;
    }

    /* ------------------------------------------------------------------ */
    /* Backers tab body                                                     */
    /* ------------------------------------------------------------------ */

    private int renderBackersBody(class_332 graphics, int textLeft, int startY, int textWidth) {
        int y = startY + 8;

        // Intro paragraph, centered.
        List<class_5481> introLines = field_22793.method_1728(
                class_2561.method_43471("dorlalix.support.backers.intro").method_27694(s -> s.method_36139(TEXT_COLOR)),
                textWidth);
        for (class_5481 line : introLines) {
            int lineWidth = field_22793.method_30880(line);
            // Intro lines are centered on half of field_22789, which matches the panel center
            // because the panel is centered on that width.
            graphics.method_51430(field_22793, line, (field_22789 / 2) - (lineWidth / 2), y, TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
        y += SECTION_SPACING;

        // Backer names, one per centered row.
        int backerSectionWidth = Math.min(320, textWidth);
        int backerSectionLeft = panelLeft + (panelWidth - backerSectionWidth) / 2;
        for (String name : BACKERS) {
            int nameWidth = field_22793.method_1727(name);
            // Each name is centered inside the panel on its own row 16 px tall.
            int nameLeft = panelLeft + (panelWidth - nameWidth) / 2;
            graphics.method_51439(field_22793, class_2561.method_43470(name).method_27694(s -> s.method_36139(TEXT_COLOR)), nameLeft, y, TEXT_COLOR, false);
            y += LINE_HEIGHT + 4;
        }

        // Placeholder card for future backers — dark fill with a dashed outline.
        if (!BACKERS.isEmpty()) {
            y += 6;
        }
        int placeholderWidth = backerSectionWidth;
        int placeholderLeft = backerSectionLeft;
        int placeholderHeight = LINE_HEIGHT * 4 + 8;
        graphics.method_25294(placeholderLeft, y, placeholderLeft + placeholderWidth, y + placeholderHeight, STATUS_BOX_BG);
        // The dashed outline is drawn over the card fill, so it must follow the fill call.
        drawDashedRect(graphics, placeholderLeft, y, placeholderLeft + placeholderWidth, y + placeholderHeight, BORDER_LIGHT);

        class_2561 phHeadline = class_2561.method_43471("dorlalix.support.backers.placeholder")
                .method_27694(s -> s.method_36139(TITLE_COLOR).method_10982(true));
        class_2561 phSub = class_2561.method_43471("dorlalix.support.backers.placeholder_sub")
                .method_27694(s -> s.method_36139(MUTED_COLOR));
        int phHeadlineWidth = field_22793.method_27525(phHeadline);
        int phSubWidth = field_22793.method_27525(phSub);
        graphics.method_51439(field_22793, phHeadline, placeholderLeft + (placeholderWidth - phHeadlineWidth) / 2, y + LINE_HEIGHT + 2, TITLE_COLOR, false);
        graphics.method_51439(field_22793, phSub, placeholderLeft + (placeholderWidth - phSubWidth) / 2, y + LINE_HEIGHT * 2 + 6, MUTED_COLOR, false);
        y += placeholderHeight + SECTION_SPACING;

        // Empty state nudge.
        if (BACKERS.isEmpty()) {
            class_2561 empty = class_2561.method_43471("dorlalix.support.backers.empty")
                    .method_27694(s -> s.method_36139(EMPTY_STATE_COLOR).method_10978(true));
            int emptyWidth = field_22793.method_27525(empty);
            graphics.method_51439(field_22793, empty, (field_22789 / 2) - (emptyWidth / 2), y, EMPTY_STATE_COLOR, false);
            // Two lines plus 2 px below the empty-state line before the refresh stamp.
            y += LINE_HEIGHT * 2 + 2;
        }

        // End-of-quarter refresh stamp.
        class_2561 stamp = class_2561.method_43469("dorlalix.support.backers.next_refresh", nextRefreshLabel())
                .method_27694(s -> s.method_36139(REFRESH_STAMP_COLOR));
        int stampWidth = field_22793.method_27525(stamp);
        graphics.method_51439(field_22793, stamp, (field_22789 / 2) - (stampWidth / 2), y, REFRESH_STAMP_COLOR, false);
        y += LINE_HEIGHT;

        return y;
    }

    /**
     * Draws a dashed rectangle outline (4px dashes, 3px gaps). Used by the backer placeholder card.
     */
    private void drawDashedRect(class_332 graphics, int x1, int y1, int x2, int y2, int color) {
        final int dashLength = 4;
        final int gapLength = 3;
        // Top + bottom lines.
        for (int x = x1; x < x2; x += dashLength + gapLength) {
            // The last dash is cut at the far edge; with x1 = 0 and x2 = 10 dashes start at 0 and
            // 7, and the second is cut to end at 10.
            int segEnd = Math.min(x + dashLength, x2);
            graphics.method_51738(x, segEnd - 1, y1, color);
            // y2 - 1 places the bottom line on the last row inside the filled area, since the fill
            // ends at y2.
            graphics.method_51738(x, segEnd - 1, y2 - 1, color);
        }
        // Left + right lines.
        for (int y = y1; y < y2; y += dashLength + gapLength) {
            int segEnd = Math.min(y + dashLength, y2);
            graphics.method_51742(x1, y, segEnd - 1, color);
            // x2 - 1 keeps the right line on the last column inside the fill, mirroring the bottom
            // line.
            graphics.method_51742(x2 - 1, y, segEnd - 1, color);
        }
    }

    /**
     * Returns an "end of Q… YYYY" label for the current quarter, read from the user's local clock.
     */
    private static String nextRefreshLabel() {
        // Uses the system default zone, so the quarter follows the player's local calendar.
        LocalDate now = LocalDate.now(ZoneId.systemDefault());
        int month = now.getMonthValue();
        int year = now.getYear();
        int quarter;
        // Months 1 to 3 give quarter 1 and so on; in August the result is end of Q3 followed by
        // the year.
        if (month <= 3) quarter = 1;
        else if (month <= 6) quarter = 2;
        else if (month <= 9) quarter = 3;
        else quarter = 4;
        return "end of Q" + quarter + " " + year;
    }

    /* ------------------------------------------------------------------ */
    /* Helpers                                                              */
    /* ------------------------------------------------------------------ */

    /** Word-wraps {@code component} into a paragraph at {@code maxWidth} pixels. Returns the next free y. */
    private int drawParagraph(class_332 graphics, int x, int y, int maxWidth, class_2561 component, int color) {
        // Each wrapped line advances y by LINE_HEIGHT, so the return value is y plus the line
        // count times 12.
        List<class_5481> lines = field_22793.method_1728(component, maxWidth);
        for (class_5481 line : lines) {
            graphics.method_51430(field_22793, line, x, y, color, false);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /** Draws a single "  • text" bullet line with word-wrap on continuation lines. Returns next free y. */
    private int renderBullet(class_332 graphics, int x, int y, int maxWidth, String translationKey) {
        String prefix = "  • ";
        int prefixWidth = field_22793.method_1727(prefix);
        // The wrap width excludes the prefix, so every wrapped line, not only the first, starts
        // indented past the bullet.
        int bulletTextWidth = maxWidth - prefixWidth;
        // The bullet is drawn once at the first line's y; continuation lines get only the indent.
        graphics.method_51439(field_22793, class_2561.method_43470(prefix).method_27694(s -> s.method_36139(BULLET_COLOR)), x, y, BULLET_COLOR, false);

        class_2561 body = class_2561.method_43471(translationKey).method_27694(s -> s.method_36139(TEXT_COLOR));
        List<class_5481> lines = field_22793.method_1728(body, bulletTextWidth);
        for (class_5481 line : lines) {
            graphics.method_51430(field_22793, line, x + prefixWidth, y, TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
        return y;
    }

    private void renderScrollbar(class_332 graphics, int mouseX, int mouseY) {
        int scrollbarLeft = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
        graphics.method_25294(scrollbarLeft, contentAreaTop, scrollbarLeft + SCROLLBAR_WIDTH, contentAreaBottom, 0x80000000);

        // contentHeight is greater than contentAreaHeight whenever this runs, so the ratio is
        // below 1 and the division is by a positive height.
        float visibleRatio = (float) contentAreaHeight / contentHeight;
        // Thumb length follows the visible fraction with a 20 px minimum; area 122 over content
        // 300 gives 49 px.
        int thumbHeight = Math.max(20, (int) (contentAreaHeight * visibleRatio));
        int maxScroll = contentHeight - contentAreaHeight;
        float scrollRatio = maxScroll > 0 ? (float) scrollOffset / maxScroll : 0;
        // The thumb travels the track minus its own length; offset 89 of a maximum 178 gives ratio
        // 0.5 and thumbTop 58 + 36 = 94.
        int thumbTop = contentAreaTop + (int) ((contentAreaHeight - thumbHeight) * scrollRatio);

        boolean hovered = mouseX >= scrollbarLeft && mouseX <= scrollbarLeft + SCROLLBAR_WIDTH &&
                mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight;
        // The thumb brightens while hovered or being dragged.
        int thumbColor = isDraggingScrollbar || hovered ? 0xFFAAAAAA : 0xFF666666;
        graphics.method_25294(scrollbarLeft, thumbTop, scrollbarLeft + SCROLLBAR_WIDTH, thumbTop + thumbHeight, thumbColor);
    }

    @Override
    protected boolean scMouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (contentHeight > contentAreaHeight) {
            // Positive wheel input lowers the offset and moves toward the top; one unit moves 10
            // px.
            scrollOffset -= scrollY * SCROLL_SPEED;
            int maxScroll = contentHeight - contentAreaHeight;
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        // Returning false when everything fits leaves the wheel event unconsumed.
        return false;
    }

    @Override
    protected boolean scMouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Tab strip clicks
            int tabHitHeight = LINE_HEIGHT + 4;
            if (mouseY >= tabStripY && mouseY <= tabStripY + tabHitHeight) {
                if (mouseX >= supportTabLeft && mouseX <= supportTabRight) {
                    switchTab(Tab.SUPPORT);
                    return true;
                }
                if (mouseX >= backersTabLeft && mouseX <= backersTabRight) {
                    switchTab(Tab.BACKERS);
                    return true;
                }
            }

            // Scrollbar drag start
            if (contentHeight > contentAreaHeight) {
                int scrollbarLeft = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
                // A press anywhere on the track, not just the thumb, starts a drag and jumps the
                // offset to that point.
                if (mouseX >= scrollbarLeft && mouseX <= scrollbarLeft + SCROLLBAR_WIDTH &&
                        mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
                    isDraggingScrollbar = true;
                    updateScrollFromMouse(mouseY);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean scMouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Any left release ends a drag; it returns false, so the release is not reported as
            // consumed.
            isDraggingScrollbar = false;
        }
        return false;
    }

    @Override
    protected boolean scMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isDraggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    private void updateScrollFromMouse(double mouseY) {
        // Maps the pointer's position in the track straight to the offset; y 119 with area 58 to
        // 180 gives ratio 0.5 and offset 89 when the maximum is 178.
        float ratio = (float) (mouseY - contentAreaTop) / contentAreaHeight;
        // Clamped so a pointer above or below the track pins the offset to 0 or to the maximum.
        ratio = Math.max(0, Math.min(1, ratio));
        int maxScroll = contentHeight - contentAreaHeight;
        scrollOffset = ratio * maxScroll;
    }

    @Override
    public void method_25419() {
        // Goes back to the parent screen, as the Close button does.
        this.field_22787.method_1507(parent);
    }
}
