package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server → client: result of a LiveKit token request. Carries the token, server URL, room name
 * and lifetime, or an error message.
 */
public record TokenResponseS2C(
        String token,         // null when `error` is non-null
        String serverUrl,
        String roomName,
        int expiresIn,
        String error          // null on success
) implements class_8710 {

    public static final class_8710.class_9154<TokenResponseS2C> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "token_response"));

    public static final class_9139<class_9129, TokenResponseS2C> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                // A leading flag picks the variant: with an error only the message follows.
                buf.method_52964(payload.error != null);
                // On the error path the token, URL, room and lifetime are not written; the reader
                // fills them with null, null, null and 0.
                if (payload.error != null) {
                    buf.method_10814(payload.error);
                } else {
                    // On this path token, serverUrl and roomName must all be non-null, or writing
                    // them fails.
                    buf.method_10814(payload.token);
                    buf.method_10814(payload.serverUrl);
                    buf.method_10814(payload.roomName);
                    buf.method_53002(payload.expiresIn);
                }
            },
            buf -> {
                if (buf.readBoolean()) {
                    return new TokenResponseS2C(null, null, null, 0, buf.method_19772());
                }
                // Java evaluates arguments left to right, so the three strings are read as token,
                // serverUrl and roomName, matching the write order.
                return new TokenResponseS2C(buf.method_19772(), buf.method_19772(), buf.method_19772(), buf.readInt(), null);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
