/*
 * Client-to-server request carrying only a player UUID, registered under the "voice_connect" id;
 * write and read each handle that single field.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VoiceConnectC2S(UUID playerUuid) implements class_8710 {
    public static final class_8710.class_9154<VoiceConnectC2S> TYPE = new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "voice_connect"));

    public static final class_9139<class_9129, VoiceConnectC2S> CODEC = class_9139.method_56437(
            (buf, p) -> write(buf, p),
            buf -> read(buf)
    );

    private static void write(class_9129 buf, VoiceConnectC2S p) {
        buf.method_10797(p.playerUuid);
    }

    private static VoiceConnectC2S read(class_9129 buf) {
        // Reads back the lone UUID that write emitted, so any added field must be appended to both
        // methods in the same order.
        return new VoiceConnectC2S(buf.method_10790());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
