/*
 * Builds a column of cycling buttons. Each reads a client setting when the screen opens and writes
 * the new value back to DorlaLixClientConfig on every change. A Done button at the end returns to
 * the parent. The screen holds nothing itself; the config is the only state, so reopening the
 * screen shows whatever was last set there. Widgets are stacked 24 pixels apart, starting 82 above
 * the vertical centre.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.compat.ScreenWidgets;
import com.dorlalix.client.config.DorlaLixClientConfig;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

public class SettingsScreen extends class_437 {

    private final class_437 parent;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("dorlalix.menu.settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int bw = 250;
        // Despite its name this is the left edge of the 250-wide column, e.g. 90 for a 430-wide
        // window.
        int centerX = this.field_22789 / 2 - bw / 2;
        int y = this.field_22790 / 2 - 82;

        // Values cycle through 16, 32, 64, 128, 256 and -1 in that order, starting from the
        // configured range.
        this.method_37063(ScreenWidgets.<Integer>cycleBuilder(val -> {
            // -1 is one of the offered values and is shown with the unlimited label instead of a
            // number.
            if (val == -1) return class_2561.method_43471("dorlalix.settings.proximity.unlimited");
            return class_2561.method_43469("dorlalix.settings.proximity", val);
        }, DorlaLixClientConfig.getProximityRange())
                .method_32624(16, 32, 64, 128, 256, -1)
                .method_32617(centerX, y, bw, 20,
                        class_2561.method_43471("dorlalix.settings.proximity.label"),
                        (btn, val) -> DorlaLixClientConfig.setProximityRange(val)));
        y += 24;

        // Enum names are shown with only the first letter upper case, so a name such as TOP_RIGHT
        // would read Top_right; the next two buttons use the same conversion.
        this.method_37063(ScreenWidgets.<DorlaLixClientConfig.WebcamPosition>cycleBuilder(pos ->
                        class_2561.method_43470(pos.name().substring(0, 1) + pos.name().substring(1).toLowerCase()),
                DorlaLixClientConfig.getWebcamPosition())
                .method_32624(DorlaLixClientConfig.WebcamPosition.values())
                .method_32617(centerX, y, bw, 20, class_2561.method_43470("Billboard Position"),
                        (btn, val) -> DorlaLixClientConfig.setWebcamPosition(val)));
        y += 24;

        this.method_37063(ScreenWidgets.<DorlaLixClientConfig.WebcamSide>cycleBuilder(side ->
                        class_2561.method_43469("dorlalix.settings.webcam_side",
                                side.name().substring(0, 1) + side.name().substring(1).toLowerCase()),
                DorlaLixClientConfig.getWebcamSide())
                .method_32624(DorlaLixClientConfig.WebcamSide.values())
                .method_32617(centerX, y, bw, 20, class_2561.method_43470("Self View Side"),
                        (btn, val) -> DorlaLixClientConfig.setWebcamSide(val)));
        y += 24;

        this.method_37063(ScreenWidgets.<DorlaLixClientConfig.SelfViewSize>cycleBuilder(size ->
                        class_2561.method_43469("dorlalix.settings.self_view",
                                size.name().substring(0, 1) + size.name().substring(1).toLowerCase()),
                DorlaLixClientConfig.getSelfViewSize())
                .method_32624(DorlaLixClientConfig.SelfViewSize.values())
                .method_32617(centerX, y, bw, 20, class_2561.method_43470("Self View Size"),
                        (btn, val) -> DorlaLixClientConfig.setSelfViewSize(val)));
        y += 24;

        // The on/off toggles for the two indicators save their new boolean straight to the config.
        this.method_37063(class_5676.method_32613(
                DorlaLixClientConfig.isShowLiveIndicator())
                .method_32617(centerX, y, bw, 20, class_2561.method_43470("LIVE Indicator"),
                        (btn, val) -> DorlaLixClientConfig.setShowLiveIndicator(val)));
        y += 24;

        this.method_37063(class_5676.method_32613(
                DorlaLixClientConfig.isShowMicIndicator())
                .method_32617(centerX, y, bw, 20, class_2561.method_43470("Mic Indicator"),
                        (btn, val) -> DorlaLixClientConfig.setShowMicIndicator(val)));
        y += 24;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), btn ->
                this.field_22787.method_1507(parent)).method_46434(centerX, y, bw, 20).method_46431());
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
