/*
 * Sends the client's streaming flag, the track types currently streaming and three OS strings.
 * CODEC writes the list as an int count via method_53002 plus each string, then the OS strings.
 * The decoder reads the count with readInt and the strings in the same order.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client -> server: update the streaming state and which track types
 * are currently streaming.
 *
 * Also carries the player's OS metadata; null values are sent as empty strings.
 */
public record StreamUpdateC2S(
        boolean streaming,
        List<String> trackTypes,
        String os,
        String osVersion,
        String osArch
) implements class_8710 {
    public static final class_8710.class_9154<StreamUpdateC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "stream_update"));

    public static final class_9139<class_9129, StreamUpdateC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_52964(payload.streaming);
                // trackTypes must be non-null, since size() is called on it directly.
                buf.method_53002(payload.trackTypes.size());
                for (String type : payload.trackTypes) buf.method_10814(type);
                // A null os, osVersion or osArch is written as "". The decoder does not map ""
                // back to null, so those values arrive as empty strings.
                buf.method_10814(payload.os == null ? "" : payload.os);
                buf.method_10814(payload.osVersion == null ? "" : payload.osVersion);
                buf.method_10814(payload.osArch == null ? "" : payload.osArch);
            },
            buf -> {
                boolean streaming = buf.readBoolean();
                int size = buf.readInt();
                // Capacity is capped by the unread byte count, so a large size cannot pre-allocate
                // a huge list. A negative size makes the constructor throw.
                List<String> types = new ArrayList<>(Math.min(size, buf.readableBytes()));
                for (int i = 0; i < size; i++) {
                    types.add(buf.method_19772());
                }
                String os = buf.method_19772();
                String osVersion = buf.method_19772();
                String osArch = buf.method_19772();
                return new StreamUpdateC2S(streaming, types, os, osVersion, osArch);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
