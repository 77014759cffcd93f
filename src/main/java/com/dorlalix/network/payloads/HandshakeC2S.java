/*
 * Opens the handshake from the client with its mod version string and protocol number. CODEC
 * writes the string and then the int, and the decoder's constructor call reads them in that order
 * because Java evaluates arguments left to right.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client → server: mod handshake initiation. */
public record HandshakeC2S(String modVersion, int protocolVersion) implements class_8710 {
    public static final class_8710.class_9154<HandshakeC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "handshake"));

    public static final class_9139<class_9129, HandshakeC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_10814(payload.modVersion);
                buf.method_53002(payload.protocolVersion);
            },
            buf -> new HandshakeC2S(buf.method_19772(), buf.readInt())
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
