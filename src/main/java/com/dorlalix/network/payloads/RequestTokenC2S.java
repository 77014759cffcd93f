/*
 * Asks the server for a token of a given track type for a player, sent as the UUID followed by the
 * type string. The decoder reads them in that same order, which left-to-right evaluation of the
 * constructor arguments ensures.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client → server: request a token for a track type. */
public record RequestTokenC2S(UUID playerUuid, String trackType) implements class_8710 {
    public static final class_8710.class_9154<RequestTokenC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "request_token"));

    public static final class_9139<class_9129, RequestTokenC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_10797(payload.playerUuid);
                buf.method_10814(payload.trackType);
            },
            buf -> new RequestTokenC2S(buf.method_10790(), buf.method_19772())
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
