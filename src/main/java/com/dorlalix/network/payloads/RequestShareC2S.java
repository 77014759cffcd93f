/*
 * Asks the server for a share session on behalf of a player, carrying their UUID, name and a list
 * of kinds. CODEC writes the list as a count from method_10804 followed by each string. The
 * decoder reads the count with method_10816 and then reads that many strings.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client → server: request a share session for one or more video
 * kinds, sent as a list. The server answers with a {@link ShareResponseS2C}.
 */
public record RequestShareC2S(
        UUID playerUuid,
        String playerName,
        List<String> kinds) implements class_8710 {

    public static final class_8710.class_9154<RequestShareC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "request_share"));

    public static final class_9139<class_9129, RequestShareC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_10797(payload.playerUuid);
                buf.method_10814(payload.playerName);
                buf.method_10804(payload.kinds.size());
                for (String k : payload.kinds) buf.method_10814(k);
            },
            buf -> {
                UUID uuid = buf.method_10790();
                String name = buf.method_19772();
                int n = buf.method_10816();
                // Initial capacity is capped at the bytes still unread, so a large count does not
                // reserve a large array up front, though the loop still attempts all n reads. A
                // negative n makes the ArrayList constructor throw IllegalArgumentException.
                List<String> kinds = new ArrayList<>(Math.min(n, buf.readableBytes()));
                for (int i = 0; i < n; i++) kinds.add(buf.method_19772());
                return new RequestShareC2S(uuid, name, kinds);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
