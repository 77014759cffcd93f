/*
 * Shows a bordered, scrollable panel in one of two stages: a consent gate (TERMS) or an
 * explanatory text view (INFO). method_25426 sizes the panel from the window, reserves a bottom
 * strip for the current stage's widgets, and builds those widgets. Each frame, method_25420 draws
 * the panel and clipped text and measures the text height into contentHeight; the scroll and click
 * handlers then clamp against that height. In TERMS, a valid Accept records the chosen age band
 * and reports it to the server. It then returns to the parent for UNDER_13, or switches to INFO,
 * whose Continue button runs onAccept.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.compat.ScreenWidgets;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_5676;

/**
 * Dual-purpose info / consent screen.
 *
 * <ul>
 *   <li><b>TERMS</b> — consent stage. Requires an age-band selection and a checkbox
 *       before "Accept" enables. Under-13 acceptance returns to the previous screen
 *       and reports the block.</li>
 *   <li><b>INFO</b> — general "How It Works" text. Also shown after successful
 *       terms acceptance.</li>
 * </ul>
 *
 * Uses a bordered panel with a scrollable content area. Mouse scroll wheel
 * plus a draggable scrollbar let longer text stay readable on small window sizes.
 */
public class HowItWorksScreen extends DorlaLixScreen {

	/**
	 * Targets of the link buttons, each opened through ScreenWidgets.openUri when its button is
	 * pressed.
	 */
	private static final String WEBSITE_URL  = "https://modsite.example";
	private static final String ACADEMY_URL  = "https://learnhub.example";
	private static final String DISCORD_URL  = "https://discord.gg/exampleinvite";
	private static final String TERMS_URL    = "https://modsite.example/terms";
	private static final String PRIVACY_URL  = "https://modsite.example/privacy";
	private static final String AUP_URL      = "https://modsite.example/acceptable-use";

	// --- Layout constants ---
	private static final int PANEL_PADDING      = 20;
	/**
	 * Vertical advance per wrapped text line; every render helper adds this once per line, so text
	 * height scales with the wrapped line count.
	 */
	private static final int LINE_HEIGHT         = 12;
	private static final int SECTION_SPACING     = 14;
	private static final int BOTTOM_RESERVED     = 35;  // info-mode: fixed button row
	private static final int GATE_BOTTOM_RESERVED = 100; // terms-mode: links + age + check + buttons
	/**
	 * Colors are ARGB ints with alpha in the high byte; 0xFF is fully opaque.
	 */
	private static final int TITLE_COLOR         = 0xFFFFD700;
	private static final int SECTION_COLOR       = 0xFF55FFFF;
	private static final int TEXT_COLOR           = 0xFFFFFFFF;
	private static final int BULLET_COLOR         = 0xFFAAAAAA;
	private static final int MUTED_COLOR          = 0xFF888888;

	// Gradient background
	private static final int GRADIENT_TOP    = 0xD0080808;
	/**
	 * Both gradient ends are partly transparent, so whatever was drawn before the panel shows
	 * through faintly.
	 */
	private static final int GRADIENT_BOTTOM = 0xC0181818;

	// Panel border colors (3D effect)
	private static final int BORDER_LIGHT = 0xFF606060;
	/**
	 * Light on the top and left edges and dark on the bottom and right gives the raised look;
	 * BORDER_INNER is a one-pixel line just inside the light edges.
	 */
	private static final int BORDER_DARK  = 0xFF202020;
	private static final int BORDER_INNER = 0xFF505050;

	// Scrollbar
	private static final int SCROLLBAR_WIDTH = 6;
	/**
	 * Pixels scrolled per unit of wheel amount.
	 */
	private static final int SCROLL_SPEED    = 10;

	/**
	 * TERMS is only ever entered from the constructor; an accepted non-under-13 band moves it to
	 * INFO, and nothing moves it back.
	 */
	private enum Stage { TERMS, INFO }

	/**
	 * Pixels the content is shifted up, kept within 0..(contentHeight - contentAreaHeight) by
	 * every writer except updateScrollFromMouse, which stays in range by its own ratio clamp.
	 */
	private double scrollOffset = 0;
	/**
	 * Measured during each render, so it reflects the previous frame when init and the input
	 * handlers read it; it is 0 before the first frame.
	 */
	private int contentHeight = 0;
	private boolean isDraggingScrollbar = false;

	// Layout fields
	private int panelLeft;
	/**
	 * All derived in method_25426 from the window size and stage, and read by rendering and mouse
	 * handling.
	 */
	private int panelTop;
	private int panelWidth;
	private int panelHeight;
	private int contentAreaTop;
	private int contentAreaBottom;
	private int contentAreaHeight;

	private final class_437 parent;
	/** Run when the user presses Continue after accepting. Null in info-only mode. */
	private final Runnable onAccept;
	/**
	 * Mutable because accepting in TERMS swaps to INFO and rebuilds the layout.
	 */
	private Stage stage;

	// Terms-stage widgets
	private class_5676<DorlaLixClientConfig.AgeBand> ageButton;
	private class_4286 agreeCheckbox;
	private class_4185 acceptButton;

	/**
	 * @param parent   previous screen (returned to on close)
	 * @param onAccept non-null to render the blocking TERMS gate; null for info-only
	 */
	public HowItWorksScreen(class_437 parent, Runnable onAccept) {
		// The title key follows the same onAccept test as the initial stage.
		super(class_2561.method_43471(onAccept != null ? "dorlalix.terms.title" : "dorlalix.howitworks.title"));
		this.parent   = parent;
		this.onAccept = onAccept;
		this.stage    = onAccept != null ? Stage.TERMS : Stage.INFO;
	}

	@Override
	protected void method_25426() {
		// Example: a 300x240 window gives a 260x200 panel at (20,20). A window 460 or more wide
		// caps the width at 420.
		panelWidth  = Math.min(420, this.field_22789 - 40);
		panelHeight = Math.min(340, this.field_22790 - 40);
		panelLeft   = (this.field_22789 - panelWidth) / 2;
		panelTop    = (this.field_22790 - panelHeight) / 2;

		contentAreaTop    = panelTop + PANEL_PADDING;
		// TERMS reserves 100px for links, age, checkbox and buttons; with the example panel,
		// content spans y 40..120, 80px tall.
		int bottomReserved = stage == Stage.TERMS ? GATE_BOTTOM_RESERVED : BOTTOM_RESERVED;
		contentAreaBottom = panelTop + panelHeight - bottomReserved;
		contentAreaHeight = contentAreaBottom - contentAreaTop;

		// Re-clamps against the last measured height so a resize or stage change never leaves the
		// offset past the new maximum.
		scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - contentAreaHeight)));

		// Bottom widget row sits 28px above the panel bottom, 8px of margin under the 20px-high
		// buttons.
		int buttonRowY = panelTop + panelHeight - 28;
		int spacing = 4;

		if (stage == Stage.TERMS) {
			initTermsControls(buttonRowY, spacing);
		} else if (onAccept != null) {
			// Single "Continue" button after the user acknowledges the gate.
			int continueW = 120;
			int x = (this.field_22789 - continueW) / 2;
			this.method_37063(class_4185.method_46430(
				class_2561.method_43471("dorlalix.howitworks.continue"),
				btn -> {
					// The parent is shown before onAccept runs, so any screen onAccept opens
					// replaces the parent.
					this.field_22787.method_1507(parent);
					onAccept.run();
				}
			).method_46434(x, buttonRowY, continueW, 20).method_46431());
		} else {
			initInfoLinks(buttonRowY, spacing);
		}
	}

	/**
	 * Stacks rows upward from buttonRowY in 22px steps (20px widget plus 2px gap): links at -66,
	 * age at -44, checkbox at -22. The link row therefore starts 6px below contentAreaBottom.
	 */
	private void initTermsControls(int buttonRowY, int spacing) {
		int innerWidth = panelWidth - PANEL_PADDING * 2;

		// Three legal-document link buttons above the widget rows.
		int linkW  = (innerWidth - spacing * 2) / 3;
		int linkX  = panelLeft + PANEL_PADDING;
		int linkRowY = buttonRowY - 66;
		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.consent.link.terms"),
			btn -> ScreenWidgets.openUri(TERMS_URL)
		).method_46434(linkX, linkRowY, linkW, 20).method_46431());
		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.consent.link.privacy"),
			btn -> ScreenWidgets.openUri(PRIVACY_URL)
		).method_46434(linkX + linkW + spacing, linkRowY, linkW, 20).method_46431());
		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.consent.link.aup"),
			btn -> ScreenWidgets.openUri(AUP_URL)
		).method_46434(linkX + (linkW + spacing) * 2, linkRowY, linkW, 20).method_46431());

		// Age-band cycling button. No default selection — UNSET forces a real choice.
		ageButton = ScreenWidgets.<DorlaLixClientConfig.AgeBand>cycleBuilder(
			HowItWorksScreen::ageBandLabel,
			DorlaLixClientConfig.AgeBand.UNSET
		).method_32624(DorlaLixClientConfig.AgeBand.values())
		 .method_32617(
			panelLeft + PANEL_PADDING, buttonRowY - 44, innerWidth, 20,
			class_2561.method_43471("dorlalix.consent.age.label"),
			(btn, val) -> { /* revalidated each tick */ }
		 );
		// values() includes UNSET, so cycling can come back to it and disable Accept again on the
		// next tick.
		this.method_37063(ageButton);

		// Agreement checkbox.
		agreeCheckbox = class_4286.method_54787(
			class_2561.method_43471("dorlalix.consent.agree_short"), this.field_22793)
			.method_54789(panelLeft + PANEL_PADDING, buttonRowY - 22).method_54788();
		this.method_37063(agreeCheckbox);

		// Accept + Cancel.
		int acceptW = 90;
		int cancelW = 70;
		int totalW  = acceptW + cancelW + spacing;
		// The Accept+Cancel pair is centered on the window; 164px wide in total.
		int x = (this.field_22789 - totalW) / 2;

		acceptButton = class_4185.method_46430(
			class_2561.method_43471("dorlalix.consent.accept"),
			btn -> {
				DorlaLixClientConfig.AgeBand band = ageButton.method_32603();
				// Repeats the tick check so a click landing before the next tick still never
				// records UNSET or an unchecked agreement.
				if (band == DorlaLixClientConfig.AgeBand.UNSET || !agreeCheckbox.method_20372()) return;
				DorlaLixClientConfig.recordTermsAcceptance(band);
				// Report the acceptance to the server.
				ConsentGate.sendAcceptanceToServer();
				// Recording and the server report have already run for every accepted band,
				// UNDER_13 included; only the screen outcome differs here.
				if (band == DorlaLixClientConfig.AgeBand.UNDER_13) {
					// Under-13: return to the previous screen and report the block.
					this.field_22787.method_1507(parent);
					ConsentGate.notifyBlocked();
				} else {
					// Switch to the info view; its Continue button finishes the flow.
					this.stage = Stage.INFO;
					// Content differs between stages, so the old offset is dropped.
					this.scrollOffset = 0;
					// Rebuilding runs method_25426 again, which now sees INFO and lays out the
					// Continue button with the smaller reserved strip.
					this.method_41843();
				}
			}
		).method_46434(x, buttonRowY, acceptW, 20).method_46431();
		// Starts disabled because the age band starts at UNSET and the checkbox starts unchecked.
		acceptButton.field_22763 = false; // enabled once age + checkbox are valid
		this.method_37063(acceptButton);

		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.privacy.cancel"),
			btn -> this.field_22787.method_1507(parent)
		).method_46434(x + acceptW + spacing, buttonRowY, cancelW, 20).method_46431());
	}

	/**
	 * Four buttons centered on the window: 75+70+75+60+3*4 = 292px, so on a window narrower than
	 * 292 the row starts left of x=0.
	 */
	private void initInfoLinks(int buttonRowY, int spacing) {
		int websiteWidth = 75;
		int discordWidth = 70;
		int academyWidth = 75;
		int closeWidth   = 60;
		int totalWidth   = websiteWidth + discordWidth + academyWidth + closeWidth + spacing * 3;
		int startX       = (this.field_22789 - totalWidth) / 2;
		int x            = startX;

		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.howitworks.link.website"),
			btn -> ScreenWidgets.openUri(WEBSITE_URL)
		).method_46434(x, buttonRowY, websiteWidth, 20).method_46431());
		x += websiteWidth + spacing;

		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.howitworks.link.discord"),
			btn -> ScreenWidgets.openUri(DISCORD_URL)
		).method_46434(x, buttonRowY, discordWidth, 20).method_46431());
		x += discordWidth + spacing;

		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.howitworks.link.academy"),
			btn -> ScreenWidgets.openUri(ACADEMY_URL)
		).method_46434(x, buttonRowY, academyWidth, 20).method_46431());
		x += academyWidth + spacing;

		this.method_37063(class_4185.method_46430(
			class_2561.method_43471("dorlalix.howitworks.close"),
			btn -> this.field_22787.method_1507(parent)
		).method_46434(x, buttonRowY, closeWidth, 20).method_46431());
	}

	/**
	 * The switch expression must cover every AgeBand constant, so adding a constant without a
	 * label fails to compile.
	 */
	private static class_2561 ageBandLabel(DorlaLixClientConfig.AgeBand band) {
		return switch (band) {
			case UNSET             -> class_2561.method_43471("dorlalix.consent.age.unset");
			case AGE_16_PLUS       -> class_2561.method_43471("dorlalix.consent.age.16plus");
			case AGE_13_15_PARENTAL -> class_2561.method_43471("dorlalix.consent.age.13to15");
			case UNDER_13          -> class_2561.method_43471("dorlalix.consent.age.under13");
		};
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// These widgets are null when the screen opened info-only, because initTermsControls never
		// ran.
		if (acceptButton != null && ageButton != null && agreeCheckbox != null) {
			acceptButton.field_22763 =
				agreeCheckbox.method_20372()
				&& ageButton.method_32603() != DorlaLixClientConfig.AgeBand.UNSET;
		}
	}

	/**
	 * Panel, text and scrollbar are all drawn here; method_25394 adds nothing of its own.
	 */
	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		super.method_25420(graphics, mouseX, mouseY, partialTick);

		// Gradient background
		graphics.method_25296(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight,
			GRADIENT_TOP, GRADIENT_BOTTOM);

		// Border (3D effect) — light top/left, dark bottom/right, subtle inner accent
		graphics.method_51738(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
		graphics.method_51742(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
		graphics.method_51738(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
		graphics.method_51742(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
		graphics.method_51738(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
		graphics.method_51742(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

		// Clip content area to prevent scroll overflow into button area
		graphics.method_44379(panelLeft + 1, contentAreaTop, panelLeft + panelWidth - 1, contentAreaBottom);

		int textX = panelLeft + PANEL_PADDING;
		// Uses contentHeight from the previous frame, so the first frame never shows a scrollbar
		// and content is laid out without the scrollbar gap.
		boolean needsScroll = contentHeight > contentAreaHeight;
		int scrollbarSpace = needsScroll ? SCROLLBAR_WIDTH + 4 : 0;
		// Text width gives up 10px when a scrollbar is shown, so the bars never overlap wrapped
		// text.
		int contentWidth = panelWidth - PANEL_PADDING * 2 - scrollbarSpace;

		// Shifting the start upward by the offset scrolls the text; the clip hides what moves
		// above contentAreaTop.
		int startY = contentAreaTop - (int) scrollOffset;
		int endY   = renderContent(graphics, textX, startY, contentWidth);
		// The rendered height becomes the basis for scroll limits in the input handlers and the
		// next frame.
		contentHeight = endY - startY;

		// Clipping ends before the scrollbar, which lies in the same area and would otherwise be
		// clipped with it.
		graphics.method_44380();

		if (needsScroll) {
			renderScrollbar(graphics, mouseX, mouseY);
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		super.method_25394(graphics, mouseX, mouseY, partialTick);
	}

	/** Renders the stage-specific content and returns the Y position just below it. */
	private int renderContent(class_332 graphics, int textX, int y, int contentWidth) {
		// Each stage renderer takes a start y and returns the y just below its last line, which
		// method_25420 turns into contentHeight.
		return stage == Stage.TERMS
			? renderTermsContent(graphics, textX, y, contentWidth)
			: renderInfoContent(graphics, textX, y, contentWidth);
	}

	private int renderTermsContent(class_332 graphics, int textX, int y, int contentWidth) {
		// Title
		graphics.method_27534(field_22793,
			class_2561.method_43471("dorlalix.terms.title")
				.method_27694(s -> s.method_36139(TITLE_COLOR).method_10982(true)),
			this.field_22789 / 2, y, TITLE_COLOR);
		// Title takes one line plus 14px gap; it is centered on the window, which matches the
		// centered panel.
		y += LINE_HEIGHT + 14;

		// Intro followed by the consent bullet list
		y = renderParagraph(graphics, textX, y, contentWidth, "dorlalix.terms.intro", TEXT_COLOR);
		y += SECTION_SPACING;
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.media");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.withdraw");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age_note");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age.16plus.full");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age.13to15.full");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age.under13.full");
		y += SECTION_SPACING;

		// Explicit acknowledgment line above the checkbox.
		y = renderParagraph(graphics, textX, y, contentWidth, "dorlalix.consent.agree_checkbox", TITLE_COLOR);

		return y;
	}

	/**
	 * Same y-threading as the TERMS renderer: each helper returns the next free y.
	 */
	private int renderInfoContent(class_332 graphics, int textX, int y, int contentWidth) {
		// Title
		graphics.method_27534(field_22793,
			class_2561.method_43471("dorlalix.howitworks.title")
				.method_27694(s -> s.method_36139(TITLE_COLOR).method_10982(true)),
			this.field_22789 / 2, y, TITLE_COLOR);
		y += LINE_HEIGHT + 14;

		// Features section
		graphics.method_51439(field_22793,
			class_2561.method_43471("dorlalix.howitworks.section.features")
				.method_27694(s -> s.method_36139(SECTION_COLOR).method_10982(true)),
			textX, y, SECTION_COLOR, true);
		// Section headers use a 4px gap under them, smaller than the 14px after the title.
		y += LINE_HEIGHT + 4;

		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.webcam");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.screen");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.craft");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.proximity");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.stop");
		y += SECTION_SPACING;

		// Privacy section
		graphics.method_51439(field_22793,
			class_2561.method_43471("dorlalix.howitworks.section.privacy")
				.method_27694(s -> s.method_36139(SECTION_COLOR).method_10982(true)),
			textX, y, SECTION_COLOR, true);
		y += LINE_HEIGHT + 4;

		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.nodata");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.livekit");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.norecord");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.range");
		y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.lednotice");
		y += SECTION_SPACING;

		// Footer
		List<class_5481> footerLines = field_22793.method_1728(
			class_2561.method_43471("dorlalix.howitworks.footer").method_27694(s -> s.method_36139(MUTED_COLOR)),
			contentWidth);
		// Each wrapped footer line is centered on its own width, so short last lines stay
		// centered.
		for (class_5481 line : footerLines) {
			int lineWidth = field_22793.method_30880(line);
			graphics.method_51430(field_22793, line, this.field_22789 / 2 - lineWidth / 2, y, MUTED_COLOR, true);
			y += LINE_HEIGHT;
		}
		y += SECTION_SPACING;

		// Invite text
		List<class_5481> inviteLines = field_22793.method_1728(
			class_2561.method_43471("dorlalix.howitworks.invite").method_27694(s -> s.method_36139(TEXT_COLOR)),
			contentWidth);
		for (class_5481 line : inviteLines) {
			graphics.method_51430(field_22793, line, textX, y, TEXT_COLOR, true);
			y += LINE_HEIGHT;
		}
		return y;
	}

	/**
	 * Wraps to maxWidth and draws each line at x, advancing LINE_HEIGHT per line; returns the y
	 * under the last line.
	 */
	private int renderParagraph(class_332 graphics, int x, int y, int maxWidth, String translationKey, int color) {
		class_2561 text = class_2561.method_43471(translationKey).method_27694(s -> s.method_36139(color));
		for (class_5481 line : field_22793.method_1728(text, maxWidth)) {
			graphics.method_51430(field_22793, line, x, y, color, true);
			y += LINE_HEIGHT;
		}
		return y;
	}

	/**
	 * The bullet is drawn once at the first line's y; all wrapped lines share the indent, so
	 * continuation lines align under the first word.
	 */
	private int renderBullet(class_332 graphics, int x, int y, int maxWidth, String translationKey) {
		String bullet   = "  \u2022 ";
		int bulletWidth = field_22793.method_1727(bullet);
		// Wrapping uses the width left after the bullet so indented text stays within maxWidth.
		int availableWidth = maxWidth - bulletWidth;

		graphics.method_51439(field_22793,
			class_2561.method_43470(bullet).method_27694(s -> s.method_36139(BULLET_COLOR)),
			x, y, BULLET_COLOR, true);

		class_2561 text = class_2561.method_43471(translationKey).method_27694(s -> s.method_36139(TEXT_COLOR));
		List<class_5481> lines = field_22793.method_1728(text, availableWidth);
		for (class_5481 line : lines) {
			graphics.method_51430(field_22793, line, x + bulletWidth, y, TEXT_COLOR, true);
			y += LINE_HEIGHT;
		}
		return y;
	}

	/**
	 * Example: with an 80px area and 200px content, the ratio is 0.4 and the thumb is max(20,32) =
	 * 32. maxScroll is 120, so offset 60 puts the thumb at top + 48*0.5 = top + 24.
	 */
	private void renderScrollbar(class_332 graphics, int mouseX, int mouseY) {
		int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;

		graphics.method_25294(scrollbarX, contentAreaTop,
			scrollbarX + SCROLLBAR_WIDTH, contentAreaBottom, 0x80000000);

		// Only called when contentHeight exceeds contentAreaHeight, so the divisor is positive.
		float visibleRatio = (float) contentAreaHeight / contentHeight;
		// The 20px floor keeps the thumb grabbable for very long content.
		int thumbHeight    = Math.max(20, (int) (contentAreaHeight * visibleRatio));
		int maxScroll      = contentHeight - contentAreaHeight;
		float scrollRatio  = maxScroll > 0 ? (float) scrollOffset / maxScroll : 0;
		int thumbY         = contentAreaTop + (int) ((contentAreaHeight - thumbHeight) * scrollRatio);

		boolean thumbHovered = mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH
			&& mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
		int thumbColor = (isDraggingScrollbar || thumbHovered) ? 0xFFAAAAAA : 0xFF666666;
		graphics.method_25294(scrollbarX, thumbY, scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight, thumbColor);
	}

	/**
	 * Positive amounts scroll toward the top; with offset 15 and amount 2, the offset becomes -5
	 * and is clamped to 0.
	 */
	@Override
	protected boolean scMouseScrolled(double mouseX, double mouseY, double amount) {
		if (contentHeight > contentAreaHeight) {
			scrollOffset -= amount * SCROLL_SPEED;
			int maxScroll = contentHeight - contentAreaHeight;
			scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
			return true;
		}
		return false;
	}

	@Override
	protected boolean scMouseClicked(double mouseX, double mouseY, int button) {
		// A left click anywhere on the track, not only on the thumb, starts a drag and jumps the
		// offset to that point.
		if (button == 0 && contentHeight > contentAreaHeight) {
			int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
			if (mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH
					&& mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
				isDraggingScrollbar = true;
				updateScrollFromMouse(mouseY);
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean scMouseReleased(double mouseX, double mouseY, int button) {
		// Dragging stops on any left release, even outside the track; returning false lets other
		// widgets also see the release.
		if (button == 0) {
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

	/**
	 * Maps the pointer's position along the track straight to an offset: with top 40, height 80
	 * and maxScroll 120, mouseY 80 gives ratio 0.5 and offset 60. Points outside the track clamp
	 * to 0 or maxScroll.
	 */
	private void updateScrollFromMouse(double mouseY) {
		float ratio = (float) (mouseY - contentAreaTop) / contentAreaHeight;
		ratio = Math.max(0, Math.min(1, ratio));
		int maxScroll = contentHeight - contentAreaHeight;
		scrollOffset = ratio * maxScroll;
	}

	/**
	 * Closing goes back to the parent like Cancel and Close do, and onAccept is not run on this
	 * path.
	 */
	@Override
	public void method_25419() {
		this.field_22787.method_1507(parent);
	}
}
