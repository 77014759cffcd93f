/*
 * Sends a player's terms acceptance as their UUID followed by four strings: name, terms version,
 * age band and acceptance time. The decoder reads the UUID and then the strings in constructor
 * order, so the wire order is exactly playerName, termsVersion, ageBand, acceptedAt. All four are
 * strings, so swapping two writes would still decode without error but would swap those fields on
 * the receiver.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client → server: the player's terms acceptance. */
public record TermsAcceptanceC2S(UUID playerUuid, String playerName, String termsVersion,
                                 String ageBand, String acceptedAt) implements class_8710 {
    public static final class_8710.class_9154<TermsAcceptanceC2S> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "terms_acceptance"));

    public static final class_9139<class_9129, TermsAcceptanceC2S> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_10797(payload.playerUuid);
                buf.method_10814(payload.playerName);
                buf.method_10814(payload.termsVersion);
                buf.method_10814(payload.ageBand);
                buf.method_10814(payload.acceptedAt);
            },
            buf -> new TermsAcceptanceC2S(
                    buf.method_10790(), buf.method_19772(), buf.method_19772(),
                    buf.method_19772(), buf.method_19772()
            )
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
