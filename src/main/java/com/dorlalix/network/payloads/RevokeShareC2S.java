/*
 * Asks the server to end the share session named by its code, the payload's only field. The
 * encoder writes that one string, and the decoder reads one string back into a new record.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client → server: revoke a share session by its code. */
public record RevokeShareC2S(String code) implements class_8710 {
    public static final class_8710.class_9154<RevokeShareC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "revoke_share"));

    public static final class_9139<class_9129, RevokeShareC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> buf.method_10814(payload.code),
            buf -> new RevokeShareC2S(buf.method_19772())
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
