/*
 * Reports that the support view was closed and how many seconds it was open. The payload is a
 * single int, written by method_53002 and read back with readInt.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client -> server: the player closed the support view after viewSeconds. */
public record SupportCloseC2S(int viewSeconds) implements class_8710 {
    public static final class_8710.class_9154<SupportCloseC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "support_close"));

    public static final class_9139<class_9129, SupportCloseC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> buf.method_53002(payload.viewSeconds),
            buf -> new SupportCloseC2S(buf.readInt())
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
