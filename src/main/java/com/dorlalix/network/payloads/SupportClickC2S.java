/*
 * Reports a support-link click together with the related kinds and a viewing flag. The list goes
 * first, as an int count and its strings, then the flag. The decoder must finish reading every
 * kind before it reads the flag.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client -> server: the player clicked the support link.
 *
 * Sent with the related kinds and whether the player was viewing.
 */
public record SupportClickC2S(List<String> kinds, boolean viewing) implements class_8710 {
    public static final class_8710.class_9154<SupportClickC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "support_click"));

    public static final class_9139<class_9129, SupportClickC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_53002(payload.kinds.size());
                for (String k : payload.kinds) buf.method_10814(k);
                buf.method_52964(payload.viewing);
            },
            buf -> {
                int size = buf.readInt();
                // Capacity is at most the unread byte count, as in the other list payloads, while
                // the loop still runs size times.
                List<String> kinds = new ArrayList<>(Math.min(size, buf.readableBytes()));
                for (int i = 0; i < size; i++) kinds.add(buf.method_19772());
                boolean viewing = buf.readBoolean();
                return new SupportClickC2S(kinds, viewing);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
