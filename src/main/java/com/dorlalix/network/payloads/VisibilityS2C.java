/*
 * Tells a client that a streamer became visible or hidden to it, along with the streamer's name
 * and current track types, as a payload under the "visibility" id. write emits the UUID, the name,
 * the visibility flag and then a counted list of track type strings. read pulls them back in the
 * same sequence to rebuild the record. ProximityTracker sends one when a streamer enters or leaves
 * range or when its track types change.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VisibilityS2C(UUID streamerUuid, String streamerName, boolean visible, List<String> trackTypes)
        implements class_8710 {
    public static final class_8710.class_9154<VisibilityS2C> TYPE = new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "visibility"));

    public static final class_9139<class_9129, VisibilityS2C> CODEC = class_9139.method_56437(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    private static void write(class_9129 buf, VisibilityS2C payload) {
        buf.method_10797(payload.streamerUuid);
        buf.method_10814(payload.streamerName);
        buf.method_52964(payload.visible);
        // Track types are length-prefixed so that read knows how many strings follow the boolean.
        buf.method_53002(payload.trackTypes.size());
        for (String type : payload.trackTypes) {
            buf.method_10814(type);
        }
    }

    private static VisibilityS2C read(class_9129 buf) {
        UUID uuid = buf.method_10790();
        String name = buf.method_19772();
        boolean visible = buf.readBoolean();
        int size = buf.readInt();
        List<String> types = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            types.add(buf.method_19772());
        }
        return new VisibilityS2C(uuid, name, visible, types);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
