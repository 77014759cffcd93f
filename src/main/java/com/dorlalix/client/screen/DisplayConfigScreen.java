/*
 * Builds an editor for one display block entity. Its buttons cycle or step the stream source,
 * appearance, size, facing, tilt, brightness, opacity, projection offsets and auto-crop, and its
 * scroll handler steps whichever stored value button is under the pointer. Source and appearance
 * choices go to the server at once. Every other control only changes the local block entity until
 * closing sends everything together in one settings packet and saves most of it as client
 * defaults. Each tick the nearby-stream list is compared with the one the widgets were built from,
 * and a change rebuilds the whole screen.
 */
package com.dorlalix.client.screen;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.DisplayBlockStreamingSync;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.compat.ScreenWidgets;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Configuration UI for a DorlaLix Display block: stream source, appearance,
 * size, facing, brightness, opacity, tilt, projection offsets and auto-crop.
 * Hovered value buttons also react to the mouse wheel; holding Shift nudges
 * the offsets by single pixels.
 */
public class DisplayConfigScreen extends class_437 {

    /**
     * Every label reads its value back from this block entity, so the buttons show whatever its
     * setters kept rather than what the screen computed.
     */
    private final DisplayBlockEntity blockEntity;

    /**
     * Kept so the scroll handler can hit-test them and refresh their labels; the cycle buttons for
     * source, appearance and facing are not stored and so never react to scrolling.
     */
    private class_4185 widthButton;
    private class_4185 heightButton;
    private class_4185 brightnessButton;
    private class_4185 opacityButton;
    private class_4185 tiltButton;
    private class_4185 distanceButton;
    private class_4185 horizontalButton;
    private class_4185 verticalButton;
    /**
     * The stream list the current widgets were built from, compared against a fresh list on every
     * tick to detect a change.
     */
    private List<DorlaLixClientState.StreamEntry> lastNearbyStreams = List.of();

    public DisplayConfigScreen(DisplayBlockEntity blockEntity) {
        super(class_2561.method_43471("dorlalix.display.source"));
        this.blockEntity = blockEntity;
    }

    @Override
    protected void method_25426() {
        // A 250-wide column centered horizontally, with rows every 24 pixels from startY to startY
        // + 168; lifting by 94 centers the 188-pixel span (168 plus the last 20-pixel row)
        // vertically.
        int bw = 250;
        int centerX = this.field_22789 / 2 - bw / 2;
        int startY = this.field_22790 / 2 - 94;

        // Source picker
        List<DorlaLixClientState.StreamEntry> nearbyStreams = DorlaLixClientState.getNearbyScreenShares();
        // Recorded on every setup, including the rebuild triggered from the tick, so the
        // comparison baseline always matches the widgets on screen.
        this.lastNearbyStreams = nearbyStreams;

        if (!nearbyStreams.isEmpty()) {
            String currentBound = blockEntity.getBoundTrackId();
            // Preselects the stream whose derived track id, screen- followed by the streamer UUID,
            // equals the block's bound id; if none matches, including when nothing is bound, the
            // first nearby stream is shown.
            DorlaLixClientState.StreamEntry initialEntry = nearbyStreams.stream()
                    .filter(e -> ("screen-" + e.streamerUuid()).equals(currentBound))
                    .findFirst()
                    .orElse(nearbyStreams.getFirst());

            this.method_37063(ScreenWidgets.<DorlaLixClientState.StreamEntry>cycleBuilder(
                            entry -> class_2561.method_43470(entry.playerName() + " — " + entry.trackType()),
                            initialEntry)
                    .method_32620(nearbyStreams)
                    .method_32617(centerX, startY, bw, 20,
                            class_2561.method_43471("dorlalix.display.source"),
                            (btn, entry) -> {
                                // Picking an entry binds the block locally, tells the server that
                                // streaming is on at this position with the same track id, and
                                // marks the position as streaming on the client, all without
                                // waiting for the screen to close.
                                String trackId = "screen-" + entry.streamerUuid();
                                blockEntity.bindStream(trackId);
                                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                                        new DisplayStreamingC2S(
                                                blockEntity.method_11016(),
                                                true,
                                                trackId));
                                DisplayBlockStreamingSync.markStreaming(blockEntity.method_11016());
                            }));
        } else {
            // With no streams, a placeholder with an empty action takes the picker's place, so the
            // rows below keep their positions.
            var empty = this.method_37063(class_4185.method_46430(class_2561.method_43470("No streams nearby"), btn -> {})
                    .method_46434(centerX, startY, bw, 20).method_46431());
            // Marking it inactive keeps the placeholder from being pressed.
            empty.field_22763 = false;
        }

        // Appearance
        var currentAppearance = blockEntity.method_11010().method_11654(DisplayBlock.APPEARANCE);
        this.method_37063(ScreenWidgets.<DisplayAppearance>cycleBuilder(
                        app -> class_2561.method_43470(app.getDisplayName()),
                        currentAppearance)
                .method_32624(DisplayAppearance.values())
                .method_32617(centerX, startY + 24, bw, 20,
                        class_2561.method_43471("dorlalix.display.appearance"),
                        (btn, app) -> {
                            // Appearance is sent to the server by ordinal as soon as it is picked;
                            // this screen itself never writes the appearance into the block state.
                            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                                    new DisplayAppearanceC2S(blockEntity.method_11016(), app.ordinal()));
                        }));

        // Width / Height
        int halfW = (bw - 6) / 2;
        // Halves are (250 - 6) / 2 = 122 wide with a 6-pixel gap, exactly filling the row.
        // Clicking cycles width through 1..50: (w % 50) + 1 turns 7 into 8 and 50 back into 1.
        this.widthButton = this.method_37063(class_4185.method_46430(widthLabel(), (btn) -> {
            int next = (blockEntity.getDisplayWidth() % 50) + 1;
            blockEntity.setDisplaySize(next, blockEntity.getDisplayHeight());
            btn.method_25355(widthLabel());
        }).method_46434(centerX, startY + 48, halfW, 20).method_46431());

        // Height wraps the same way, and each button keeps the other dimension unchanged.
        this.heightButton = this.method_37063(class_4185.method_46430(heightLabel(), (btn) -> {
            int next = (blockEntity.getDisplayHeight() % 50) + 1;
            blockEntity.setDisplaySize(blockEntity.getDisplayWidth(), next);
            btn.method_25355(heightLabel());
        }).method_46434(centerX + halfW + 6, startY + 48, halfW, 20).method_46431());

        // Facing (rotation)
        var currentRotation = blockEntity.getRotation();
        // Facing cycles through the four right angles; the default label case only shows a
        // rotation stored outside those four, such as 45 as 45°.
        this.method_37063(ScreenWidgets.<Integer>cycleBuilder(
                        rot -> class_2561.method_43470(switch (rot) {
                            case 0   -> "North (0°)";
                            case 90  -> "East (90°)";
                            case 180 -> "South (180°)";
                            case 270 -> "West (270°)";
                            default  -> rot + "°";
                        }),
                        currentRotation)
                .method_32624(0, 90, 180, 270)
                .method_32617(centerX + halfW + 6, startY + 72, halfW, 20,
                        class_2561.method_43470("Facing"),
                        (btn, rot) -> blockEntity.setRotation(rot)));

        // Brightness / Opacity
        this.brightnessButton = this.method_37063(class_4185.method_46430(brightnessLabel(), (btn) -> {
            float cur = blockEntity.getBrightness();
            float next = cur + 0.1F;
            // Steps by 0.1 and wraps to 0.5; the 1.05 limit rather than 1.0 lets a value that
            // float drift leaves slightly above 1.0 still count as full, so 1.0 shows once and the
            // next click (1.1) wraps.
            if (next > 1.05F) next = 0.5F;
            blockEntity.setBrightness(next);
            btn.method_25355(brightnessLabel());
        }).method_46434(centerX, startY + 96, halfW, 20).method_46431());

        this.opacityButton = this.method_37063(class_4185.method_46430(opacityLabel(), (btn) -> {
            float cur = blockEntity.getOpacity();
            float next = cur + 0.1F;
            // Opacity wraps to 0.1 instead of 0.5, so clicking never makes the display fully
            // transparent.
            if (next > 1.05F) next = 0.1F;
            blockEntity.setOpacity(next);
            btn.method_25355(opacityLabel());
        }).method_46434(centerX + halfW + 6, startY + 96, halfW, 20).method_46431());

        // Tilt / Distance
        this.tiltButton = this.method_37063(class_4185.method_46430(tiltLabel(), (btn) -> {
            // Tilt steps by 15 degrees and wraps: 90 + 15 = 105 exceeds 90 and becomes -90, giving
            // 13 positions from -90 to 90 when starting on a multiple of 15.
            int next = blockEntity.getPitch() + 15;
            if (next > 90) next = -90;
            blockEntity.setPitch(next);
            btn.method_25355(tiltLabel());
        }).method_46434(centerX, startY + 72, halfW, 20).method_46431());

        this.distanceButton = this.method_37063(class_4185.method_46430(distanceLabel(), (btn) -> {
            // With Shift held the click changes the pixel fine offset, where 15 wraps to -15,
            // instead of the whole-block distance.
            if (DorlaLixScreen.isShiftDown()) {
                int cur = blockEntity.getProjectionFine();
                blockEntity.setProjectionFine(cur >= 15 ? -15 : cur + 1);
            } else {
                int cur = blockEntity.getProjectionDistance();
                // Whole-block distance wraps from 16 to -16 and skips zero: -1 + 1 = 0 becomes 1,
                // so clicking never produces a distance of zero.
                int next = cur >= 16 ? -16 : cur + 1;
                if (next == 0) next = 1;
                blockEntity.setProjectionDistance(next);
            }
            btn.method_25355(distanceLabel());
        }).method_46434(centerX, startY + 120, bw, 20).method_46431());

        // Horizontal / Vertical
        this.horizontalButton = this.method_37063(class_4185.method_46430(horizontalLabel(), (btn) -> {
            if (DorlaLixScreen.isShiftDown()) {
                int cur = blockEntity.getHorizontalFine();
                blockEntity.setHorizontalFine(cur >= 15 ? -15 : cur + 1);
            } else {
                int cur = blockEntity.getHorizontalOffset();
                // Unlike distance, the horizontal offset keeps zero, covering -16..16 with 16
                // wrapping to -16.
                int next = cur >= 16 ? -16 : cur + 1;
                blockEntity.setHorizontalOffset(next);
            }
            btn.method_25355(horizontalLabel());
        }).method_46434(centerX, startY + 144, halfW, 20).method_46431());

        this.verticalButton = this.method_37063(class_4185.method_46430(verticalLabel(), (btn) -> {
            if (DorlaLixScreen.isShiftDown()) {
                int cur = blockEntity.getVerticalFine();
                blockEntity.setVerticalFine(cur >= 15 ? -15 : cur + 1);
            } else {
                int cur = blockEntity.getVerticalOffset();
                int next = cur >= 16 ? -16 : cur + 1;
                blockEntity.setVerticalOffset(next);
            }
            btn.method_25355(verticalLabel());
        }).method_46434(centerX + halfW + 6, startY + 144, halfW, 20).method_46431());

        // Auto-crop / Done
        this.method_37063(class_4185.method_46430(autoCropLabel(), (btn) -> {
            // Toggled only locally; like size and offsets, it reaches the server in the settings
            // packet sent on close.
            blockEntity.setAutoCrop(!blockEntity.isAutoCrop());
            btn.method_25355(autoCropLabel());
        }).method_46434(centerX, startY + 168, halfW, 20).method_46431());

        // Done routes through method_25419, so it sends and saves exactly as closing does.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), (btn) -> this.method_25419())
                .method_46434(centerX + halfW + 6, startY + 168, halfW, 20).method_46431());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the sign of the vertical scroll counts, so a horizontal-only event (zero vertical
        // amount) moves no value.
        int delta = (int) Math.signum(verticalAmount);

        // Buttons are tested in order and the first hovered one takes the scroll; returning true
        // keeps the event from reaching the default handling at the end.
        if (isHovering(widthButton, mouseX, mouseY)) {
            // Scrolling clamps at the ends instead of wrapping like clicks do: width 50 scrolled
            // up stays 50.
            int val = class_3532.method_15340(blockEntity.getDisplayWidth() + delta, 1, 50);
            blockEntity.setDisplaySize(val, blockEntity.getDisplayHeight());
            widthButton.method_25355(widthLabel());
            return true;
        }
        if (isHovering(heightButton, mouseX, mouseY)) {
            int val = class_3532.method_15340(blockEntity.getDisplayHeight() + delta, 1, 50);
            blockEntity.setDisplaySize(blockEntity.getDisplayWidth(), val);
            heightButton.method_25355(heightLabel());
            return true;
        }
        if (isHovering(brightnessButton, mouseX, mouseY)) {
            // Brightness is not clamped here, unlike opacity; the block entity's setter keeps it in
            // the 0.5..1.0 range that clicking keeps.
            float val = blockEntity.getBrightness() + delta * 0.1F;
            blockEntity.setBrightness(val);
            brightnessButton.method_25355(brightnessLabel());
            return true;
        }
        if (isHovering(opacityButton, mouseX, mouseY)) {
            float val = blockEntity.getOpacity() + delta * 0.1F;
            // Opacity is clamped to 0.1..1.0 here, the same floor the click wrap uses.
            val = class_3532.method_15363(val, 0.1F, 1.0F);
            blockEntity.setOpacity(val);
            opacityButton.method_25355(opacityLabel());
            return true;
        }
        if (isHovering(tiltButton, mouseX, mouseY)) {
            // Tilt moves 15 degrees per notch and stops at -90 or 90 rather than wrapping.
            int val = class_3532.method_15340(blockEntity.getPitch() + delta * 15, -90, 90);
            blockEntity.setPitch(val);
            tiltButton.method_25355(tiltLabel());
            return true;
        }
        if (isHovering(distanceButton, mouseX, mouseY)) {
            if (DorlaLixScreen.isShiftDown()) {
                // Fine offsets are not clamped here; the block entity's setters keep them in the
                // -15..15 range that clicking enforces.
                blockEntity.setProjectionFine(blockEntity.getProjectionFine() + delta);
            } else {
                int val = blockEntity.getProjectionDistance() + delta;
                // Scrolling across zero jumps over it in the scroll direction: -1 scrolled up
                // gives 0 and then 1, and 1 scrolled down gives 0 and then -1.
                if (val == 0) val = delta > 0 ? 1 : -1;
                val = class_3532.method_15340(val, -16, 16);
                blockEntity.setProjectionDistance(val);
            }
            distanceButton.method_25355(distanceLabel());
            return true;
        }
        if (isHovering(horizontalButton, mouseX, mouseY)) {
            if (DorlaLixScreen.isShiftDown()) {
                blockEntity.setHorizontalFine(blockEntity.getHorizontalFine() + delta);
            } else {
                // Whole-block offsets stop at -16 and 16 when scrolled.
                int val = class_3532.method_15340(blockEntity.getHorizontalOffset() + delta, -16, 16);
                blockEntity.setHorizontalOffset(val);
            }
            horizontalButton.method_25355(horizontalLabel());
            return true;
        }
        if (isHovering(verticalButton, mouseX, mouseY)) {
            if (DorlaLixScreen.isShiftDown()) {
                blockEntity.setVerticalFine(blockEntity.getVerticalFine() + delta);
            } else {
                int val = class_3532.method_15340(blockEntity.getVerticalOffset() + delta, -16, 16);
                blockEntity.setVerticalOffset(val);
            }
            verticalButton.method_25355(verticalLabel());
            return true;
        }

        // No stored value button is hovered, so the scroll goes to the default screen handling.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Hit test over the button's rectangle, inclusive at the left and top edges and exclusive at
     * the right and bottom, so buttons 6 pixels apart never both match.
     */
    private static boolean isHovering(class_4185 btn, double mouseX, double mouseY) {
        return mouseX >= btn.method_46426() && mouseX < btn.method_46426() + btn.method_25368()
                && mouseY >= btn.method_46427() && mouseY < btn.method_46427() + btn.method_25364();
    }

    private class_2561 widthLabel() {
        return class_2561.method_43470("Width: " + blockEntity.getDisplayWidth());
    }

    private class_2561 heightLabel() {
        return class_2561.method_43470("Height: " + blockEntity.getDisplayHeight());
    }

    private class_2561 brightnessLabel() {
        // Rounded to a whole percent so float drift does not show: 0.70000005 displays as 70%.
        return class_2561.method_43470("Brightness: " + Math.round(blockEntity.getBrightness() * 100) + "%");
    }

    private class_2561 opacityLabel() {
        return class_2561.method_43470("Opacity: " + Math.round(blockEntity.getOpacity() * 100) + "%");
    }

    private class_2561 tiltLabel() {
        int p = blockEntity.getPitch();
        // The two end stops get words, -90 as Floor and 90 as Ceiling; angles in between show only
        // the number.
        String suffix = p == -90 ? " (Floor)" : p == 90 ? " (Ceiling)" : "";
        return class_2561.method_43470("Tilt: " + p + "°" + suffix);
    }

    private class_2561 distanceLabel() {
        int d = blockEntity.getProjectionDistance();
        int abs = Math.abs(d);
        // Singular only when the magnitude is 1, so both 1 and -1 read Block; the fine offset is
        // appended in pixels.
        return class_2561.method_43470("Distance: " + d + " Block" + (abs == 1 ? "" : "s")
                + finePx(blockEntity.getProjectionFine()));
    }

    /**
     * Returns nothing for zero; positive values get an explicit plus sign while negatives already
     * carry their minus, so 3 gives +3px and -2 gives -2px.
     */
    private static String finePx(int fine) {
        if (fine == 0) return "";
        return fine > 0 ? " +" + fine + "px" : " " + fine + "px";
    }

    private class_2561 horizontalLabel() {
        int o = blockEntity.getHorizontalOffset();
        // Negative offsets are labeled Left and positive Right; zero gets no direction.
        String dir = o < 0 ? " (Left)" : o > 0 ? " (Right)" : "";
        return class_2561.method_43470("Horizontal: " + o + dir + finePx(blockEntity.getHorizontalFine()));
    }

    private class_2561 verticalLabel() {
        int o = blockEntity.getVerticalOffset();
        String dir = o < 0 ? " (Down)" : o > 0 ? " (Up)" : "";
        return class_2561.method_43470("Vertical: " + o + dir + finePx(blockEntity.getVerticalFine()));
    }

    private class_2561 autoCropLabel() {
        return class_2561.method_43470("Auto-crop: " + (blockEntity.isAutoCrop() ? "ON" : "OFF"));
    }

    @Override
    public void method_25419() {
        // Sends every setting, including audio mode and auto-connect, which this screen doesn't
        // edit, so the server receives the full current state in one packet.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                new DisplaySettingsC2S(
                        blockEntity.method_11016(),
                        blockEntity.getDisplayWidth(),
                        blockEntity.getDisplayHeight(),
                        blockEntity.getBrightness(),
                        blockEntity.getOpacity(),
                        blockEntity.getRotation(),
                        blockEntity.getPitch(),
                        blockEntity.getProjectionDistance(),
                        blockEntity.getHorizontalOffset(),
                        blockEntity.getVerticalOffset(),
                        blockEntity.getProjectionFine(),
                        blockEntity.getHorizontalFine(),
                        blockEntity.getVerticalFine(),
                        blockEntity.getAudioMode().name(),
                        blockEntity.isAutoConnect(),
                        blockEntity.isAutoCrop()
                ));
        // Save current settings as display defaults.
        DorlaLixClientConfig.saveDisplayDefaults(
                blockEntity.getDisplayWidth(),
                blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(),
                blockEntity.getOpacity(),
                blockEntity.getRotation(),
                blockEntity.getPitch(),
                blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(),
                blockEntity.getAudioMode().name(),
                blockEntity.method_11010().method_11654(DisplayBlock.APPEARANCE).ordinal(),
                blockEntity.isAutoConnect());
        // The saved defaults leave out the fine offsets and auto-crop. Setting a null screen
        // closes to the game rather than to any previous screen.
        this.field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn first, then the Shift hint is centered 14 pixels above the bottom
        // edge.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793,
                class_2561.method_43470("Hold Shift over Distance/Horizontal/Vertical to nudge by 1 pixel"),
                this.field_22789 / 2, this.field_22790 - 14, 0xFFAAAAAA);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Polled every tick; list equality compares entries pairwise in order, so a reordered list
        // also counts as a change and rebuilds the screen.
        var fresh = DorlaLixClientState.getNearbyScreenShares();
        if (!fresh.equals(lastNearbyStreams)) {
            // Rebuilding runs the setup again, which reselects the source from the bound track and
            // rereads every label from the block entity.
            method_41843();
        }
    }
}
