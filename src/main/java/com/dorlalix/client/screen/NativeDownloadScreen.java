/*
 * Shows setup progress for the native capture libraries. It starts their extraction from the mod
 * JAR on a background thread, then polls a shared stage every frame to redraw the buttons, bar and
 * status text. The stage lives in NativeDownloadState, which the extraction code writes and this
 * screen resets, so the screen keeps no progress of its own beyond whether it has launched a
 * thread. Cancel returns to the parent, Retry resets and relaunches, and Continue moves on to the
 * mod's menu screen. Escape does not close the screen, and any other close request acts as Cancel.
 */
package com.dorlalix.client.screen;

import com.dorlalix.DorlaLixNatives;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class NativeDownloadScreen extends class_437 {

    private static final int CONTENT_WIDTH = 360;
    private static final int BAR_HEIGHT = 12;
    private static final int BAR_BG = 0xFF202020;
    private static final int BAR_FILL = 0xFF55AA55;
    private static final int BAR_FILL_ERR = 0xFFAA5555;
    private static final int BORDER = 0xFF606060;

    private final class_437 parent;
    private class_4185 cancelButton;
    private class_4185 retryButton;
    private class_4185 continueButton;
    /**
     * Stops a second thread from being launched when init runs again, for example after a window
     * resize, while the stage is still IDLE because the worker has not changed it yet.
     */
    private boolean extractionStarted;

    public NativeDownloadScreen(class_437 parent) {
        super(class_2561.method_43470("Streaming setup"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int btnW = 170;
        int btnY = this.field_22790 / 2 + 60;

        this.cancelButton = class_4185.method_46430(class_2561.method_43470("Cancel (receive-only)"), b -> cancel())
                .method_46434(centerX - btnW - 4, btnY, btnW, 20).method_46431();
        this.method_37063(this.cancelButton);

        this.retryButton = class_4185.method_46430(class_2561.method_43470("Retry"), b -> retry())
                .method_46434(centerX + 4, btnY, btnW, 20).method_46431();
        this.method_37063(this.retryButton);

        this.continueButton = class_4185.method_46430(class_2561.method_43470("Continue"), b -> finishAndReturn())
                .method_46434(centerX - btnW / 2, btnY + 24, btnW, 20).method_46431();
        this.method_37063(this.continueButton);

        // Extraction starts only from IDLE, so a screen opened while another stage is recorded
        // shows that stage instead of starting again.
        if (NativeDownloadState.getStage() == NativeDownloadState.Stage.IDLE
                && !extractionStarted) {
            startExtraction();
        }
    }

    private void startExtraction() {
        extractionStarted = true;
        Thread t = new Thread(() ->
                NativeDownloader.extractFromJar(DorlaLixNatives.BUNDLED_NATIVE_VERSION),
                "DorlaLix-NativeExtract");
        // A daemon thread, so a still-running extraction does not keep the JVM alive when the game
        // exits.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Switches back to the parent first, then clears the shared stage so that the next screen of
     * this kind finds IDLE and starts extraction again.
     */
    private void cancel() {
        this.field_22787.method_1507(parent);
        NativeDownloadState.reset();
    }

    private void retry() {
        NativeDownloadState.reset();
        extractionStarted = false;
        startExtraction();
    }

    private void finishAndReturn() {
        NativeDownloadState.reset();
        this.field_22787.method_1507(new DorlaLixMenuScreen(parent));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);

        NativeDownloadState.Stage stage = NativeDownloadState.getStage();
        boolean done = stage == NativeDownloadState.Stage.DONE;
        boolean failed = stage == NativeDownloadState.Stage.FAILED
                || stage == NativeDownloadState.Stage.CANCELLED;
        boolean active = stage == NativeDownloadState.Stage.DOWNLOADING
                || stage == NativeDownloadState.Stage.VERIFYING
                || stage == NativeDownloadState.Stage.EXTRACTING;

        // Button visibility is recomputed every frame from the stage: Cancel shows until done,
        // Retry only after failure or cancellation, and Continue only when done. Cancel is
        // re-enabled on every frame.
        cancelButton.field_22764 = !done;
        cancelButton.field_22763 = true;
        retryButton.field_22764 = failed;
        continueButton.field_22764 = done;

        int centerX = this.field_22789 / 2;
        int topY = this.field_22790 / 2 - 80;
        int leftX = centerX - CONTENT_WIDTH / 2;
        int btnW = 170;

        // While Retry is visible the two buttons share a row side by side; otherwise Cancel is
        // centred alone, e.g. a width of 400 puts it at 200 - 85 = 115.
        if (failed) {
            cancelButton.method_46421(centerX - btnW - 4);
            retryButton.method_46421(centerX + 4);
        } else {
            cancelButton.method_46421(centerX - btnW / 2);
        }

        graphics.method_27534(field_22793,
                class_2561.method_43470("Mac / Linux streaming setup").method_27694(s -> s.method_10982(true)),
                centerX, topY, 0xFFFFCC55);
        graphics.method_27534(field_22793,
                class_2561.method_43470("Video capture on this platform uses additional libraries"),
                centerX, topY + 18, 0xFFDDDDDD);
        graphics.method_27534(field_22793,
                class_2561.method_43470("(FFmpeg + OpenCV) bundled inside the mod JAR."),
                centerX, topY + 30, 0xFFDDDDDD);

        graphics.method_27534(field_22793,
                class_2561.method_43470("Extracting to your config directory once per version."),
                centerX, topY + 42, 0xFFAAAAAA);

        int barY = topY + 66;
        int barX = leftX;
        int barW = CONTENT_WIDTH;

        // The border is a rectangle one pixel larger on every side, drawn first and then covered
        // by the background, which leaves a one-pixel frame.
        graphics.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + BAR_HEIGHT + 1, BORDER);
        graphics.method_25294(barX, barY, barX + barW, barY + BAR_HEIGHT, BAR_BG);

        int fillColor = failed ? BAR_FILL_ERR : BAR_FILL;
        // No real progress is reported, so a half bar stands for "in progress"
        if (active) {
            // Every active stage draws the same fill over half the bar, 180 of the 360 pixels.
            graphics.method_25294(barX, barY, barX + barW / 2, barY + BAR_HEIGHT, fillColor);
        } else if (done) {
            graphics.method_25294(barX, barY, barX + barW, barY + BAR_HEIGHT, fillColor);
        }

        class_2561 statusText = class_2561.method_43470(buildStatusText(stage));
        // The status colour tells CANCELLED (grey) apart from FAILED (red), even though both count
        // as failed for the buttons.
        int statusColor = switch (stage) {
            case DONE -> 0xFF55FF55;
            case FAILED -> 0xFFFF5555;
            case CANCELLED -> 0xFF888888;
            default -> 0xFFDDDDDD;
        };
        graphics.method_27534(field_22793, statusText, centerX,
                barY + BAR_HEIGHT + 6, statusColor);

        String err = NativeDownloadState.getErrorMessage();
        // The error line is drawn only for failed or cancelled stages, and only when the shared
        // state holds a message.
        if (failed && err != null) {
            graphics.method_27534(field_22793, class_2561.method_43470(err),
                    centerX, barY + BAR_HEIGHT + 20, 0xFFFF8888);
        }
    }

    private String buildStatusText(NativeDownloadState.Stage stage) {
        return switch (stage) {
            // In IDLE the text tells apart a screen that has launched its thread, before the stage
            // has changed, from one that has not launched one.
            case IDLE -> extractionStarted ? "Starting..." : "Preparing...";
            case DOWNLOADING -> "Extracting native libraries...";
            case VERIFYING -> "Extracting native libraries...";
            case EXTRACTING -> "Extracting native libraries...";
            case DONE -> "Setup complete";
            case FAILED -> "Extraction failed";
            case CANCELLED -> "Cancelled";
        };
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25419() {
        cancel();
    }
}
