package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Client → server: player picks an appearance for a display block, by the ordinal of its
 * DisplayAppearance constant.
 */
public record DisplayAppearanceC2S(class_2338 pos, int appearanceOrdinal) implements class_8710 {
    public static final class_8710.class_9154<DisplayAppearanceC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "display_appearance"));

    public static final class_9139<class_9129, DisplayAppearanceC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                // The write order (pos, then a 4-byte int) must match the read order below.
                buf.method_10807(payload.pos);
                // The ordinal is sent unchecked, so reordering the DisplayAppearance constants
                // changes what existing clients mean.
                buf.method_53002(payload.appearanceOrdinal);
            },
            buf -> new DisplayAppearanceC2S(buf.method_10811(), buf.readInt())
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
