/*
 * Tells the server whether a player wants streaming switched on or off for the display at pos,
 * optionally naming a track. CODEC writes pos, the flag and a string, and the decoder reads them
 * back in that order.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client → server: player requests to start or stop streaming on a display.
 */
public record DisplayStreamingC2S(
        class_2338 pos,
        boolean streaming,
        String trackId  // sent as empty when null, read back as null
) implements class_8710 {
    public static final class_8710.class_9154<DisplayStreamingC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "display_streaming"));

    public static final class_9139<class_9129, DisplayStreamingC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_10807(payload.pos);
                buf.method_52964(payload.streaming);
                // A null trackId goes out as the empty string, and the decoder turns any empty
                // string back into null. So a trackId that really was "" also arrives as null.
                buf.method_10814(payload.trackId != null ? payload.trackId : "");
            },
            buf -> {
                class_2338 pos = buf.method_10811();
                boolean streaming = buf.readBoolean();
                String trackId = buf.method_19772();
                if (trackId.isEmpty()) trackId = null;
                return new DisplayStreamingC2S(pos, streaming, trackId);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
