/*
 * Carries a display's full settings from client to server as one record, serialized by CODEC as a
 * fixed sequence: position, two size ints, two floats, eight more ints, one string and two
 * booleans. The decoder rebuilds the record by reading that same sequence, and method_56479 hands
 * back TYPE as its identifier. Every field goes out on every message, so the receiver always gets
 * the complete set of values rather than only the ones that changed.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client → server: display settings for the display at {@code pos}.
 */
public record DisplaySettingsC2S(
        class_2338 pos,
        int displayWidth, int displayHeight,
        float brightness, float opacity,
        int rotation, int pitch,
        int projectionDistance,
        int horizontalOffset, int verticalOffset,
        int projectionFine, int horizontalFine, int verticalFine,
        String audioMode,
        boolean autoConnect,
        boolean autoCrop
) implements class_8710 {
    /**
     * Identifier pairs the first argument shared by every payload in this package with
     * display_settings, a second argument no other payload here uses.
     */
    public static final class_8710.class_9154<DisplaySettingsC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "display_settings"));

    public static final class_9139<class_9129, DisplaySettingsC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                // Write order is the wire format, and the decoder depends on it. Its constructor
                // arguments are evaluated left to right, so each read lines up with the write at
                // the same position. Reordering, adding or removing a field means changing both
                // lambdas the same way.
                buf.method_10807(payload.pos);
                buf.method_53002(payload.displayWidth);
                buf.method_53002(payload.displayHeight);
                buf.method_52941(payload.brightness);
                buf.method_52941(payload.opacity);
                buf.method_53002(payload.rotation);
                buf.method_53002(payload.pitch);
                buf.method_53002(payload.projectionDistance);
                buf.method_53002(payload.horizontalOffset);
                buf.method_53002(payload.verticalOffset);
                buf.method_53002(payload.projectionFine);
                buf.method_53002(payload.horizontalFine);
                buf.method_53002(payload.verticalFine);
                buf.method_10814(payload.audioMode);
                buf.method_52964(payload.autoConnect);
                buf.method_52964(payload.autoCrop);
            },
            buf -> new DisplaySettingsC2S(
                    buf.method_10811(),
                    buf.readInt(), buf.readInt(),
                    buf.readFloat(), buf.readFloat(),
                    buf.readInt(), buf.readInt(),
                    buf.readInt(),
                    buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.method_19772(),
                    buf.readBoolean(),
                    buf.readBoolean()
            )
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
