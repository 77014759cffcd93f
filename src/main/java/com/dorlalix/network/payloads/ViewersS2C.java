/*
 * Sends a client the list of viewer names as a custom payload registered under the "viewers" id.
 * The codec hands off to write and read, which lay the list out as a count followed by that many
 * strings. read consumes fields in exactly the order write produced them, so a change to one
 * method must be mirrored in the other.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ViewersS2C(List<String> viewerNames) implements class_8710 {
    public static final class_8710.class_9154<ViewersS2C> TYPE = new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "viewers"));

    public static final class_9139<class_9129, ViewersS2C> CODEC = class_9139.method_56437(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    private static void write(class_9129 buf, ViewersS2C payload) {
        // The length prefix comes first because read needs it to know how many strings follow.
        buf.method_53002(payload.viewerNames.size());
        for (String name : payload.viewerNames) {
            buf.method_10814(name);
        }
    }

    private static ViewersS2C read(class_9129 buf) {
        int size = buf.readInt();
        List<String> names = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            names.add(buf.method_19772());
        }
        return new ViewersS2C(names);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
