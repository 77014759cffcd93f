package com.dorlalix.client.screen;

import com.dorlalix.DorlaLixNatives;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeBundleCache;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.capture.PublisherState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.voice.VoiceClientManager;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.SupportClickC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

public class DorlaLixMenuScreen extends class_437 {

    // Layout constants
    private static final int CARD_WIDTH = 184;
    private static final int CARD_GUTTER = 8;
    private static final int LAYOUT_WIDTH = CARD_WIDTH + CARD_GUTTER + CARD_WIDTH;  // 376
    private static final int CARD_PAD = 6;
    private static final int INNER_WIDTH = CARD_WIDTH - 2 * CARD_PAD;  // 172
    private static final int PREVIEW_HEIGHT = 36;
    private static final int PICKER_HEIGHT = 20;
    private static final int PRIMARY_HEIGHT = 20;
    private static final int FOOTER_BUTTON_HEIGHT = 20;
    private static final int BANNER_HEIGHT = 12;
    private static final int BANNER_GAP = 14;

    // Colors — dark UI to match Minecraft's in-game chrome. The overlay dim is
    // semi-transparent; the card and preview fills are opaque.
    private static final int CARD_FILL          = 0xFF555555; // opaque mid-dark gray
    private static final int CARD_BEVEL_LIGHT   = 0xFF8B8B8B; // top/left bevel
    private static final int CARD_BEVEL_DARK    = 0xFF373737; // bottom/right bevel
    private static final int PREVIEW_FILL       = 0xFF111111;
    private static final int PREVIEW_BORDER     = 0xFF373737;
    private static final int HEADER_COLOR       = 0xFFFFFFFF; // white section headers
    private static final int PLACEHOLDER_COLOR  = 0xFFAAAAAA; // muted gray placeholder
    private static final int BANNER_IDLE_COLOR  = 0xFFAAAAAA; // muted
    private static final int BANNER_LIVE_COLOR  = 0xFF55FF55; // streaming green
    private static final int OVERLAY_DIM        = 0xC0000000; // heavier dim for readability
    private static final int OVERLAY_TEXT       = 0xFFFFFFFF;

    private final class_437 parent;

    private class_4185 cameraButton;
    private class_4185 screenShareButton;

    private class_5676<Boolean> desktopAudioButton;
    private class_5676<Integer> monitorButton;
    private class_5676<Integer> webcamButton;
    private class_4185 shareWebButton;
    private boolean canUseFeatures;
    private class_2561 blockedOverlayText;

    private int layoutLeft;
    private int cardsTop;
    private int cardsBottom;
    private int leftCardLeft;
    private int rightCardLeft;
    private int previewTop;       // top of the preview placeholder box
    private int cameraButtonY;    // y of the camera toggle button
    private int screenButtonY;    // y of the screen-share toggle button

    // Debounce for the support-click tracking packet, so rapid repeated clicks
    // don't send it again within the cooldown.
    private static long lastSupportClickSent = 0L;
    private static final long SUPPORT_CLICK_DEBOUNCE_MS = 10_000L;

    public DorlaLixMenuScreen(class_437 parent) {
        super(class_2561.method_43471("dorlalix.menu.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Platform mismatch guard: show the mismatch screen instead of the menu.
        if (DorlaLixClientState.isPlatformMismatched()) {
            field_22787.method_1507(new WrongPlatformScreen(
                    parent,
                    DorlaLixClientState.getJarPlatform(),
                    DorlaLixClientState.getRuntimePlatform()));
            return;
        }
        // License guard: once the handshake is in and the license is not valid,
        // show the blocking TrialExpiredScreen instead of the normal menu.
        if (DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED
                && !DorlaLixClientState.isLicenseValid()) {
            field_22787.method_1507(new TrialExpiredScreen(parent));
            return;
        }

        // Non-Windows: if session setup isn't complete yet, record an already
        // installed native bundle for this platform.
        if (!PlatformUtil.isWindows() && !NativeDownloadState.isSessionSetupComplete()) {
            String platform = NativeDownloader.currentPlatform();
            NativeBundleCache.findInstalledBundle(platform).ifPresent(version ->
                    NativeDownloadState.markPreInstalled(platform, version));
        }

        // macOS 13+ and non-Windows/non-macOS platforms: extract the native bundle
        // if session setup hasn't completed.
        boolean needsBackgroundSetup = (PlatformUtil.isMacOS() && PlatformUtil.getMacOSMajorVersion() >= 13)
                || (!PlatformUtil.isWindows() && !PlatformUtil.isMacOS());
        // The extraction runs before the safety net below checks the setup state again.
        if (needsBackgroundSetup && !NativeDownloadState.isSessionSetupComplete()) {
            NativeDownloader.extractToCache(DorlaLixNatives.BUNDLED_NATIVE_VERSION);
        }

        // Non-Windows safety net: if session setup is still not complete for a
        // licensed, connected client, show the download screen instead.
        if (!PlatformUtil.isWindows()
                && DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED
                && DorlaLixClientState.isLicenseValid()
                && !NativeDownloadState.isSessionSetupComplete()) {
            field_22787.method_1507(new NativeDownloadScreen(parent));
            return;
        }

        // Post-session card: shown once when pending. The pending value is cleared
        // right before the card opens so it doesn't replay.
        if (DorlaLixClientConfig.isPostSessionPending()
                && DorlaLixClientState.isLicenseValid()
                && !DorlaLixClientState.isPlatformMismatched()) {
            // The duration is read before the pending flag is cleared, because the card needs it.
            long pendingDurationMs = DorlaLixClientConfig.getPostSessionPendingDurationMs();
            // The flag is cleared before the screen switch so that coming back to this menu does
            // not show the card again.
            DorlaLixClientConfig.clearPostSessionPending();
            // Record the time the card is opening.
            DorlaLixClientConfig.recordPostSessionCardShown(System.currentTimeMillis());
            field_22787.method_1507(
                    new PostSessionCardScreen(parent, pendingDurationMs));
            return;
        }

        boolean mediaReady = DorlaLixMedia.ensureInitialized();

        // Prepare the native libraries of the installed bundle: prime the JNA
        // library path on native-only platforms, load JavaCV elsewhere (non-Windows).
        if (NativeDownloadState.getBundleVersion() != null) {
            // This is the same platform test as needsBackgroundSetup above.
            boolean isNativeOnly = PlatformUtil.isMacOS() && PlatformUtil.getMacOSMajorVersion() >= 13
                    || (!PlatformUtil.isWindows() && !PlatformUtil.isMacOS());
            if (isNativeOnly) {
                JavaCvNativeLoader.primeJnaLibraryPath(NativeDownloadState.getBundleVersion());
            } else if (!PlatformUtil.isWindows()) {
                JavaCvNativeLoader.ensureLoaded(NativeDownloadState.getBundleVersion());
            }
        }

        DorlaLixMedia.ensureDevicesInitialized();

        // ── Responsive centering ─────────────────────────────────────────────
        // Camera card: 72px tall, screen card: 98px tall. The footer is a column
        // of stacked rows; the share-web row is only added when the server allows
        // web sharing.
        boolean shareWebVisible = DorlaLixClientState.isServerAllowsWebSharing();
        int camCardHeight = 72;   // title + picker + button
        int screenCardHeight = 98;   // title + picker + audio toggle + button
        // The two cards are measured against the taller screen card, so the footer always starts
        // below both of them.
        int cardsH       = Math.max(camCardHeight, screenCardHeight);
        int shareRowH    = shareWebVisible ? FOOTER_BUTTON_HEIGHT + 4 : 0;
        int voiceRowH    = FOOTER_BUTTON_HEIGHT + 4;   // voice chat settings + player volumes (side by side)
        int bottomRowH   = FOOTER_BUTTON_HEIGHT;   // How it works + heart + settings (side by side)
        int footerH      = shareRowH + voiceRowH + bottomRowH;
        // Example: with web sharing on, footerH = 24 + 24 + 20 = 68 and totalH = 12 + 14 + 98 + 6
        // + 68 = 198. With web sharing off it is 174.
        int totalH       = BANNER_HEIGHT + BANNER_GAP + cardsH + CARD_PAD + footerH;

        // The block's total height is split evenly above and below, so it is centered vertically.
        // On a window shorter than totalH the result is negative and the top of the layout sits
        // off screen.
        int topY         = (this.field_22790 - totalH) / 2;
        layoutLeft       = (this.field_22789 - LAYOUT_WIDTH) / 2;
        cardsTop         = topY + BANNER_HEIGHT + BANNER_GAP;
        cardsBottom      = cardsTop + cardsH;

        leftCardLeft     = layoutLeft;
        rightCardLeft    = layoutLeft + CARD_WIDTH + CARD_GUTTER;

        // Camera card layout
        int camInnerLeft = leftCardLeft + CARD_PAD;
        // The picker starts 10 px for the header text plus a 4 px gap below the card padding.
        // drawCardHeaders draws the header at cardsTop + CARD_PAD, so the two must change
        // together.
        int camPreviewY  = cardsTop + CARD_PAD + 10 + 4;    // after title text
        cameraButtonY    = camPreviewY + PICKER_HEIGHT + CARD_PAD;

        // Screen share card layout
        int screenInnerLeft = rightCardLeft + CARD_PAD;
        int screenPreviewY  = camPreviewY;                   // same top as camera
        int audioButtonY    = screenPreviewY + PICKER_HEIGHT + CARD_PAD;
        screenButtonY       = audioButtonY + PICKER_HEIGHT + CARD_PAD;

        // Webcam picker (above the camera toggle button)
        int webcamSlots = Math.max(1, DorlaLixMedia.getWebcamCount());
        this.webcamButton = this.method_37063(class_5676
                .<Integer>method_32606(idx -> class_2561.method_43470(DorlaLixMedia.getWebcamCount() == 0 ? "Webcam: None detected" : DorlaLixMedia.getWebcamName(idx)))
                .method_32620(IntStream.range(0, webcamSlots).boxed().toList())
                .method_32619(Math.min(DorlaLixMedia.getSelectedWebcamIndex(), webcamSlots - 1))
                .method_32616()
                .method_32617(camInnerLeft, camPreviewY, INNER_WIDTH, PICKER_HEIGHT,
                        class_2561.method_43471("dorlalix.menu.section.camera"),
                        (btn, val) -> DorlaLixMedia.selectWebcam(val)));

        // Camera toggle button (below webcam picker)
        this.cameraButton = this.method_37063(class_4185
                .method_46430(getCameraButtonText(), b -> toggleCamera())
                .method_46434(camInnerLeft, cameraButtonY, INNER_WIDTH, PRIMARY_HEIGHT)
                .method_46431());

        // Monitor picker
        int screenSlots = Math.max(1, DorlaLixMedia.getScreenCount());
        this.monitorButton = this.method_37063(class_5676
                .<Integer>method_32606(idx -> class_2561.method_43470(DorlaLixMedia.getScreenCount() == 0 ? "Monitor: Primary" : DorlaLixMedia.getScreenName(idx)))
                .method_32620(IntStream.range(0, screenSlots).boxed().toList())
                .method_32619(Math.min(DorlaLixMedia.getSelectedScreenIndex(), screenSlots - 1))
                .method_32616()
                .method_32617(screenInnerLeft, screenPreviewY, INNER_WIDTH, PICKER_HEIGHT,
                        class_2561.method_43471("dorlalix.menu.section.screen"),
                        (btn, val) -> DorlaLixMedia.selectScreen(val)));

        // Desktop audio on/off button
        this.desktopAudioButton = this.method_37063(class_5676
                .method_32613(DorlaLixMedia.isDesktopAudioEnabled())
                .method_32617(screenInnerLeft, audioButtonY, INNER_WIDTH, PICKER_HEIGHT,
                        class_2561.method_43471("dorlalix.menu.desktop_audio.label"),
                        (btn, val) -> DorlaLixMedia.setDesktopAudioEnabled(val)));

        // Screen share toggle button (below desktop audio toggle)
        this.screenShareButton = this.method_37063(class_4185
                .method_46430(getScreenShareButtonText(), b -> toggleScreenShare())
                .method_46434(screenInnerLeft, screenButtonY, INNER_WIDTH, PRIMARY_HEIGHT)
                .method_46431());

        // Footer — stacked rows of buttons, centered under the cards. The bottom row
        // holds How it works + heart (support) + Settings.
        int htw = 168;   // How it works
        int htg = 4;     // gap
        int ww  = 28;    // support heart (icon only)
        int st  = 168;   // Settings
        // Example: 168 + 4 + 28 + 4 + 168 = 372. That is 4 px narrower than LAYOUT_WIDTH, so htwX
        // is layoutLeft + 2.
        int totalRowW = htw + htg + ww + htg + st;
        int htwX = layoutLeft + (LAYOUT_WIDTH - totalRowW) / 2;

        // Share-web row (only added when the server allows web sharing). Full-width
        // toggle that requests/revokes a web share.
        int footerY = cardsBottom + CARD_PAD;
        if (shareWebVisible) {
            this.shareWebButton = this.method_37063(class_4185
                    .method_46430(getShareWebButtonText(), b -> toggleShareWeb())
                    .method_46434(htwX, footerY, totalRowW, FOOTER_BUTTON_HEIGHT)
                    .method_46431());
            // The following rows move down only when this row exists. shareWebButton stays null
            // otherwise, and every later use of it checks for null first.
            footerY += shareRowH;
        }

        // Voice Chat Settings + Player Volumes (side by side, full total width)
        int vcButtonW = (totalRowW - htg) / 2;
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Voice Chat Settings"), b ->
                        field_22787.method_1507(new VoiceChatSettingsScreen(this)))
                .method_46434(htwX, footerY, vcButtonW, FOOTER_BUTTON_HEIGHT)
                .method_46431());
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Player Volumes"), b ->
                        field_22787.method_1507(new VoicePlayerVolumeScreen(this)))
                .method_46434(htwX + vcButtonW + htg, footerY, totalRowW - vcButtonW - htg, FOOTER_BUTTON_HEIGHT)
                .method_46431());
        footerY += voiceRowH;

        // Last footer row: How it works + heart + Settings
        this.method_37063(class_4185
                .method_46430(class_2561.method_43471("dorlalix.menu.footer.howitworks"), b ->
                        field_22787.method_1507(new HowItWorksScreen(this, null)))
                .method_46434(htwX, footerY, htw, FOOTER_BUTTON_HEIGHT)
                .method_46431());

        class_4185 heartButton = class_4185
                .method_46430(class_2561.method_43470("♥").method_27694(s -> s.method_36139(0xFFF09595)), b -> onSupportClicked())
                .method_46434(htwX + htw + htg, footerY, ww, FOOTER_BUTTON_HEIGHT)
                .method_46431();
        heartButton.method_47400(class_7919.method_47407(class_2561.method_43471("dorlalix.menu.footer.support_tooltip")));
        this.method_37063(heartButton);

        this.method_37063(class_4185
                .method_46430(class_2561.method_43471("dorlalix.menu.settings"), b ->
                        field_22787.method_1507(new SettingsScreen(this)))
                .method_46434(htwX + htw + ww + 2 * htg, footerY, st, FOOTER_BUTTON_HEIGHT)
                .method_46431());

        // Gate state computation
        DorlaLixClientState.HandshakeState hs = DorlaLixClientState.getHandshakeState();
        boolean hasLicense = DorlaLixClientState.isLicenseValid();
        // All three conditions must hold for the capture controls to work. When this is false and
        // an overlay text is set, the render pass dims the cards.
        canUseFeatures = mediaReady
                && hs == DorlaLixClientState.HandshakeState.RECEIVED
                && hasLicense;

        boolean captureSupported = CaptureFactory.isCaptureSupported();

        // Capture controls need usable features and capture support; the pickers
        // additionally need more than one device to choose from.
        cameraButton.field_22763 = canUseFeatures && captureSupported;
        screenShareButton.field_22763 = canUseFeatures && captureSupported;

        desktopAudioButton.field_22763 = canUseFeatures && captureSupported;
        // The pickers are enabled only with more than one device. With zero or one device there is
        // nothing to cycle through.
        monitorButton.field_22763 = canUseFeatures && captureSupported && DorlaLixMedia.getScreenCount() > 1;
        webcamButton.field_22763 = canUseFeatures && captureSupported && DorlaLixMedia.getWebcamCount() > 1;

        // Share-web depends on canUseFeatures, so this must run after it is assigned.
        refreshShareWebButton();

        // Under-13 users get disabled transmit buttons with an explanatory tooltip.
        if (ConsentGate.isUnder13()) {
            class_7919 under13Tooltip = class_7919.method_47407(class_2561.method_43471("dorlalix.consent.under13_tooltip"));
            cameraButton.field_22763 = false;
            cameraButton.method_47400(under13Tooltip);
            screenShareButton.field_22763 = false;
            screenShareButton.method_47400(under13Tooltip);
            if (shareWebButton != null) {
                shareWebButton.field_22763 = false;
                shareWebButton.method_47400(under13Tooltip);
            }
        }

        if (!mediaReady) {
            blockedOverlayText = class_2561.method_43470("Initializing DorlaLix...");
        } else {
            // RECEIVED with a license and capture support yields null, which means no overlay.
            // Every other handshake state names its own blocked reason.
            blockedOverlayText = switch (hs) {
                case NOT_SENT  -> class_2561.method_43471("dorlalix.status.not_connected");
                case PENDING   -> class_2561.method_43471("dorlalix.status.connecting");
                case TIMEOUT   -> class_2561.method_43471("dorlalix.status.timeout");
                case RECEIVED  -> !hasLicense
                        ? class_2561.method_43471("dorlalix.error.no_license")
                        : !captureSupported
                        ? class_2561.method_43471("dorlalix.error.platform_unsupported")
                        : null;
            };
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Button labels can change externally (e.g. pendingCameraStart state flipped by
        // packet handler), so refresh them each tick. Positions stay static from init.
        if (cameraButton != null) {
            cameraButton.method_25355(getCameraButtonText());
        }
        if (screenShareButton != null) {
            screenShareButton.method_25355(getScreenShareButtonText());
        }
        if (shareWebButton != null) {
            shareWebButton.method_25355(getShareWebButtonText());
            refreshShareWebButton();
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        // The method returns when no layout has been computed, for example when init switched to
        // another screen first.
        if (cardsBottom <= cardsTop) return;
        // Cards are drawn in the background pass so the widgets render on top of them.
        // Each card extends just below its toggle button.
        drawCard(graphics, leftCardLeft,  cardsTop, CARD_WIDTH, cameraButtonY + PRIMARY_HEIGHT + CARD_PAD);
        drawCard(graphics, rightCardLeft, cardsTop, CARD_WIDTH, screenButtonY + PRIMARY_HEIGHT + CARD_PAD);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        if (cardsBottom <= cardsTop) return; // no layout yet
        drawStatusBanner(graphics);
        drawCardHeaders(graphics);

        // Blocked / in-progress overlay across the full card area
        if (!canUseFeatures && blockedOverlayText != null) {
            drawBlockedOverlay(graphics);
        }
    }

    private void drawCard(class_332 g, int x, int y, int w, int bottom) {
        int h = bottom - y;
        g.method_25294(x,         y,         x + w,     y + h,     CARD_FILL);
        // top + left bevel (light) — bottom + right bevel (dark) for emboss.
        g.method_25294(x,         y,         x + w,     y + 1,     CARD_BEVEL_LIGHT);
        g.method_25294(x,         y,         x + 1,     y + h,     CARD_BEVEL_LIGHT);
        g.method_25294(x,         y + h - 1, x + w,     y + h,     CARD_BEVEL_DARK);
        g.method_25294(x + w - 1, y,         x + w,     y + h,     CARD_BEVEL_DARK);
    }

    // Preview text is truncated rather than shrunk: this font doesn't downsize.
    private void drawPreviewPlaceholder(class_332 g, int x, int y, String label) {
        // Sunken preview window: dark fill inside a 1-px dark frame.
        g.method_25294(x,                y,                   x + INNER_WIDTH, y + PREVIEW_HEIGHT,     PREVIEW_FILL);
        g.method_25294(x,                y,                   x + INNER_WIDTH, y + 1,                  PREVIEW_BORDER);
        g.method_25294(x,                y,                   x + 1,           y + PREVIEW_HEIGHT,     PREVIEW_BORDER);
        g.method_25294(x,                y + PREVIEW_HEIGHT - 1, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        g.method_25294(x + INNER_WIDTH - 1, y,                x + INNER_WIDTH, y + PREVIEW_HEIGHT,     PREVIEW_BORDER);

        // The 8 px margin leaves 4 px on each side inside the preview frame.
        String shown = truncateToWidth(label, INNER_WIDTH - 8);
        int labelW = field_22793.method_1727(shown);
        g.method_51433(this.field_22793, shown, x + (INNER_WIDTH - labelW) / 2, y + PREVIEW_HEIGHT / 2 - 4, PLACEHOLDER_COLOR, false);
    }

    private String truncateToWidth(String s, int maxWidth) {
        if (field_22793.method_1727(s) <= maxWidth) return s;
        String ell = "…";
        // Characters are dropped one at a time until the text plus the ellipsis fits. An empty
        // remainder still gets the ellipsis even if that alone is too wide.
        while (s.length() > 0 && field_22793.method_1727(s + ell) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ell;
    }

    private void drawCardHeaders(class_332 g) {
        g.method_51439(this.field_22793, class_2561.method_43471("dorlalix.menu.section.camera"),
                leftCardLeft + CARD_PAD,  cardsTop + CARD_PAD, HEADER_COLOR, false);
        g.method_51439(this.field_22793, class_2561.method_43471("dorlalix.menu.section.screen"),
                rightCardLeft + CARD_PAD, cardsTop + CARD_PAD, HEADER_COLOR, false);
    }

    /**
     * Context-sensitive header line shown above the streamer menu cards.
     * <ul>
     *   <li>Streaming + web share active → live status with viewer and web viewer counts</li>
     *   <li>Streaming + web share off    → live status with viewer count</li>
     *   <li>Not streaming + mic live     → "mic on" status</li>
     *   <li>Not streaming + mic muted    → "mic muted" status</li>
     *   <li>Otherwise                    → "idle" status</li>
     * </ul>
     */
    private void drawStatusBanner(class_332 g) {
        class_2561 text;
        int color;
        if (DorlaLixClientState.isStreaming()) {
            if (DorlaLixClientState.isWebSharingActive()) {
                text = class_2561.method_43469("dorlalix.menu.status.live_with_web",
                        DorlaLixClientState.getViewerCount(),
                        DorlaLixClientState.getWebViewerCount());
            } else {
                text = class_2561.method_43469("dorlalix.menu.status.live",
                        DorlaLixClientState.getViewerCount());
            }
            color = BANNER_LIVE_COLOR;
        } else {
            VoiceClientManager.MicState micState = VoiceClientManager.getMicState();
            if (micState == VoiceClientManager.MicState.LIVE) {
                text = class_2561.method_43471("dorlalix.menu.status.mic_on");
                color = BANNER_LIVE_COLOR;
            } else if (micState == VoiceClientManager.MicState.MUTED) {
                text = class_2561.method_43471("dorlalix.menu.status.mic_muted");
                color = BANNER_IDLE_COLOR;
            } else {
                text = class_2561.method_43471("dorlalix.menu.status.idle");
                color = BANNER_IDLE_COLOR;
            }
        }
        // BANNER_HEIGHT + BANNER_GAP was reserved above cardsTop, so the banner sits in that
        // space.
        int bannerY = cardsTop - BANNER_HEIGHT;
        g.method_27534(this.field_22793, text, this.field_22789 / 2, bannerY, color);
    }

    private void drawBlockedOverlay(class_332 g) {
        // The dim covers both cards and the gutter, from cardsTop down to cardsBottom, which is
        // the height of the taller card.
        g.method_25294(leftCardLeft, cardsTop, rightCardLeft + CARD_WIDTH, cardsBottom, OVERLAY_DIM);
        g.method_27534(this.field_22793, blockedOverlayText, this.field_22789 / 2, (cardsTop + cardsBottom) / 2 - 4, OVERLAY_TEXT);
    }

    private String webcamPlaceholderText() {
        int count = DorlaLixMedia.getWebcamCount();
        if (count == 0) return "No webcam detected";
        return DorlaLixMedia.getWebcamName(DorlaLixMedia.getSelectedWebcamIndex());
    }

    private String screenPlaceholderText() {
        int count = DorlaLixMedia.getScreenCount();
        if (count == 0) return "Primary monitor";
        return DorlaLixMedia.getScreenName(DorlaLixMedia.getSelectedScreenIndex());
    }

    private class_2561 getCameraButtonText() {
        if (DorlaLixClientState.isPendingCameraStart()) return class_2561.method_43470("Camera: requesting…");
        if (DorlaLixMedia.getWebcamState() == PublisherState.FAILED) {
            String reason = friendlyFailureReason(DorlaLixMedia.getWebcamFailureReason());
            return class_2561.method_43470("Camera failed: " + reason + " (click to retry)");
        }
        return class_2561.method_43471(DorlaLixClientState.isCameraOn() ? "dorlalix.menu.camera_off" : "dorlalix.menu.camera_on");
    }

    private static String friendlyFailureReason(CaptureFailureReason reason) {
        // A null reason shows as "Unknown" rather than reaching the switch.
        if (reason == null) return "Unknown";
        return switch (reason) {
            case PERMISSION_DENIED -> "Windows blocked camera access";
            case DEVICE_BUSY -> "Camera in use by another app";
            case DEVICE_NOT_FOUND -> "No camera detected";
            case FORMAT_UNAVAILABLE -> "Camera format not supported";
            case DECODER_MISSING -> "Install Windows Media Feature Pack";
            case UNKNOWN -> "See latest.log for details";
        };
    }

    private class_2561 getScreenShareButtonText() {
        if (DorlaLixClientState.isPendingScreenStart()) return class_2561.method_43470("Screen share: requesting…");
        return class_2561.method_43471(DorlaLixClientState.isScreenSharing() ? "dorlalix.menu.stop_sharing" : "dorlalix.menu.screen_share");
    }

    // Turning the camera on goes through the consent gate; turning it off toggles directly.
    private void toggleCamera() {
        if (!DorlaLixClientState.isCameraOn()) {
            ConsentGate.requireTransmit(this, this::doToggleCamera);
            return;
        }
        doToggleCamera();
    }

    private void doToggleCamera() {
        if (!DorlaLixClientState.isCameraOn()) {
            // Without a token, no capture starts yet. The pending flag records the request, and
            // the token reply is handled elsewhere.
            if (DorlaLixClientState.getLiveKitToken() == null) {
                // Mark the camera start as pending. Only request a token if no
                // camera or screen start is already waiting on one.
                boolean tokenRequestInFlight = DorlaLixClientState.isPendingCameraStart()
                        || DorlaLixClientState.isPendingScreenStart();
                DorlaLixClientState.setPendingCameraStart(true);
                if (!tokenRequestInFlight) {
                    class_310 mc = class_310.method_1551();
                    DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                            new RequestTokenC2S(mc.field_1724.method_5667(), "camera"));
                }
                cameraButton.method_25355(getCameraButtonText());
                return;
            }
            CaptureStartResult camResult = DorlaLixMedia.publishCamera();
            // On failure, no camera state is set and no StreamUpdateC2S is sent.
            if (!camResult.success()) {
                // Capture failed: leave the camera off; the button label shows the
                // failure reason via getCameraButtonText().
                cameraButton.method_25355(getCameraButtonText());
                return;
            }
            DorlaLixClientState.setCameraOn(true);
            DorlaLixClientState.setLocalCameraTrackId("camera-" + class_310.method_1551().field_1724.method_5667());
        } else {
            DorlaLixMedia.unpublishCamera();
            DorlaLixClientState.setCameraOn(false);
            DorlaLixClientState.setLocalCameraTrackId(null);
        }
        // The server is sent the updated state after both turning on and turning off, using the
        // track types that were just changed.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
                DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes(),
                PlatformUtil.getOsFamily(), PlatformUtil.getOsVersion(), PlatformUtil.getOsArch()
        ));
        cameraButton.method_25355(getCameraButtonText());
        refreshShareWebButton();
    }

    // Heart footer button: best-effort sends a SupportClickC2S (debounced to 10s),
    // then opens SupportScreen, telling it whether the click was sent.
    //
    // The packet send is wrapped in try/catch(Throwable) so a failed send never
    // keeps the support screen from opening.
    private void onSupportClicked() {
        long now = System.currentTimeMillis();
        boolean clickSent = false;
        // The timestamp starts at 0 and is static, so the first click always sends, and the
        // cooldown is shared by every instance of this screen. The timestamp is updated before the
        // send, so a failed send still starts the cooldown.
        if (now - lastSupportClickSent >= SUPPORT_CLICK_DEBOUNCE_MS) {
            lastSupportClickSent = now;
            try {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new SupportClickC2S(
                        new ArrayList<>(DorlaLixClientState.getActiveTrackTypes()),
                        DorlaLixClientState.getVisibleStreamerCount() > 0
                ));
                clickSent = true;
            } catch (Throwable ignored) {
                // Stat tracking is best-effort.
            }
        }
        field_22787.method_1507(new SupportScreen(this, clickSent));
    }

    // "Share to web" toggle label with a compact ON/OFF state indicator.
    private class_2561 getShareWebButtonText() {
        return class_2561.method_43470("Share to web: " + (DorlaLixClientState.isWebSharingActive() ? "ON" : "OFF"));
    }

    // Share-web is usable only while features are available and currently streaming, and never
    // for under-13 users.
    private void refreshShareWebButton() {
        if (shareWebButton == null) return;
        boolean shareable = canUseFeatures
                && DorlaLixClientState.isStreaming()
                && !ConsentGate.isUnder13();
        shareWebButton.field_22763 = shareable;
        shareWebButton.method_25355(getShareWebButtonText());
    }

    private void toggleShareWeb() {
        if (!DorlaLixClientState.isWebSharingActive()) {
            ConsentGate.requireTransmit(this, this::doToggleShareWeb);
            return;
        }
        doToggleShareWeb();
    }

    private void doToggleShareWeb() {
        class_310 mc = class_310.method_1551();
        // Nothing is done without a player, because the request needs the player's id and name.
        if (mc.field_1724 == null) return;

        if (!DorlaLixClientState.isWebSharingActive()) {
            List<String> kinds = new ArrayList<>();
            if (DorlaLixClientState.isCameraOn()) kinds.add("WEBCAM");
            if (DorlaLixClientState.isScreenSharing()) kinds.add("SCREEN");
            // A web share is requested only when at least one camera or screen track is live.
            if (kinds.isEmpty()) return; // nothing to share

            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RequestShareC2S(
                    mc.field_1724.method_5667(),
                    mc.field_1724.method_5477().getString(),
                    kinds));
            // The share is marked active right after the request is sent, without waiting for a
            // reply.
            DorlaLixClientState.setWebSharingActive(true);
        } else {
            String code = DorlaLixClientState.getActiveShareCode();
            // The revoke packet needs a share code. The local share state is cleared either way.
            if (code != null) {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RevokeShareC2S(code));
            }
            DorlaLixClientState.clearActiveShare();
        }
        shareWebButton.method_25355(getShareWebButtonText());
    }

    private void toggleScreenShare() {
        if (!DorlaLixClientState.isScreenSharing()) {
            ConsentGate.requireTransmit(this, this::doToggleScreenShare);
            return;
        }
        doToggleScreenShare();
    }

    private void doToggleScreenShare() {
        if (!DorlaLixClientState.isScreenSharing()) {
            if (DorlaLixClientState.getLiveKitToken() == null) {
                // Same as doToggleCamera: mark the screen start as pending and only
                // request a token if no start is already waiting on one.
                boolean tokenRequestInFlight = DorlaLixClientState.isPendingCameraStart()
                        || DorlaLixClientState.isPendingScreenStart();
                DorlaLixClientState.setPendingScreenStart(true);
                if (!tokenRequestInFlight) {
                    class_310 mc = class_310.method_1551();
                    DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                            new RequestTokenC2S(mc.field_1724.method_5667(), "screen"));
                }
                screenShareButton.method_25355(getScreenShareButtonText());
                return;
            }
            // As on the camera path, a share that could not start sets no state and sends no update.
            if (!DorlaLixMedia.publishScreen()) {
                screenShareButton.method_25355(getScreenShareButtonText());
                return;
            }
            DorlaLixClientState.setScreenSharing(true);
            DorlaLixClientState.setLocalScreenTrackId("screen-" + class_310.method_1551().field_1724.method_5667());
        } else {
            DorlaLixMedia.unpublishScreen();
            DorlaLixClientState.setScreenSharing(false);
            DorlaLixClientState.setLocalScreenTrackId(null);
        }
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
                DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes(),
                PlatformUtil.getOsFamily(), PlatformUtil.getOsVersion(), PlatformUtil.getOsArch()
        ));
        screenShareButton.method_25355(getScreenShareButtonText());
        refreshShareWebButton();
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this menu.
        this.field_22787.method_1507(parent);
    }
}
