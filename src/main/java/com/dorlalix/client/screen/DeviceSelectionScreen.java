/*
 * Offers one capture choice for the given track type, publishes it through DorlaLixMedia when
 * clicked and then reopens the parent screen; Back and closing reopen the parent without
 * publishing anything.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.livekit.DorlaLixMedia;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * DorlaLix: Camera/screen device selection screen.
 * <p>
 * Lets the user pick the capture source to publish for the given track type,
 * then returns to the parent screen.
 */
public class DeviceSelectionScreen extends class_437 {

    private final class_437 parent;
    private final String trackType;

    public DeviceSelectionScreen(class_437 parent, String trackType) {
        super(class_2561.method_43471("dorlalix.device.title"));
        this.parent = parent;
        this.trackType = trackType;
    }

    @Override
    protected void method_25426() {
        // Subtracting half of the 200-pixel button width centers the buttons horizontally; Back
        // sits 30 pixels below the capture choice.
        int centerX = this.field_22789 / 2 - 100;
        int startY = this.field_22790 / 2 - 40;

        // Only the exact string camera gets the camera button; any other track type, including
        // null, falls through to whole-screen sharing.
        if ("camera".equals(trackType)) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Default Camera"), btn -> {
                DorlaLixMedia.publishCamera();
                this.field_22787.method_1507(parent);
            }).method_46434(centerX, startY, 200, 20).method_46431());
        } else {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Share Entire Screen"), btn -> {
                DorlaLixMedia.publishScreen();
                this.field_22787.method_1507(parent);
            }).method_46434(centerX, startY, 200, 20).method_46431());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> {
            this.field_22787.method_1507(parent);
        }).method_46434(centerX, startY + 30, 200, 20).method_46431());
    }

    /**
     * Closing goes back to the parent, the same as Back, and publishes nothing.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
