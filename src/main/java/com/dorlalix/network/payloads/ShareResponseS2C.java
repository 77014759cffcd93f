/*
 * Returns the outcome of a share request as a leading error flag, followed by either the error
 * text or the code, viewer URL and expiry. That flag decides which branch both the encoder and the
 * decoder take.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server → client: result of a share request. Carries the access code
 * and the viewer URL, or an error message.
 */
public record ShareResponseS2C(
        String code,          // null when `error` is non-null
        String viewerUrl,
        long expiresAtEpochMillis,
        String error          // null on success
) implements class_8710 {

    public static final class_8710.class_9154<ShareResponseS2C> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "share_response"));

    public static final class_9139<class_9129, ShareResponseS2C> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_52964(payload.error != null);
                // On error, code, viewerUrl and expiresAtEpochMillis are not sent, so the decoder
                // fills them with null, null and 0L whatever the sender held.
                if (payload.error != null) {
                    buf.method_10814(payload.error);
                } else {
                    buf.method_10814(payload.code);
                    buf.method_10814(payload.viewerUrl);
                    buf.method_52974(payload.expiresAtEpochMillis);
                }
            },
            buf -> {
                boolean hasError = buf.readBoolean();
                if (hasError) {
                    return new ShareResponseS2C(null, null, 0L, buf.method_19772());
                }
                // Arguments evaluate left to right, which matches the write order of code,
                // viewerUrl, then expiry.
                return new ShareResponseS2C(buf.method_19772(), buf.method_19772(), buf.readLong(), null);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
