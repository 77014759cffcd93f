/*
 * Answers a handshake with the server's version, protocol number, license result, three optional
 * strings and a web-sharing flag. CODEC sends each nullable string as a boolean presence flag,
 * followed by the string only when the flag is true. The decoder mirrors each flag so that null
 * comes back as null.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server → client: handshake response with license status.
 */
public record HandshakeResponseS2C(String serverModVersion, int protocolVersion,
                                   boolean licenseValid, String message,
                                   String latestVersion, String releaseUrl,
                                   boolean allowWebSharing) implements class_8710 {
    public static final class_8710.class_9154<HandshakeResponseS2C> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "handshake_response"));

    public static final class_9139<class_9129, HandshakeResponseS2C> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                // serverModVersion has no presence flag and is written directly, unlike message,
                // latestVersion and releaseUrl below.
                buf.method_10814(payload.serverModVersion);
                buf.method_53002(payload.protocolVersion);
                buf.method_52964(payload.licenseValid);
                // Example: with message null, latestVersion set and releaseUrl null, the bytes
                // between licenseValid and allowWebSharing are false, true, the latestVersion
                // string, false.
                buf.method_52964(payload.message != null);
                if (payload.message != null) buf.method_10814(payload.message);
                buf.method_52964(payload.latestVersion != null);
                if (payload.latestVersion != null) buf.method_10814(payload.latestVersion);
                buf.method_52964(payload.releaseUrl != null);
                if (payload.releaseUrl != null) buf.method_10814(payload.releaseUrl);
                buf.method_52964(payload.allowWebSharing);
            },
            buf -> {
                String version = buf.method_19772();
                int protocol = buf.readInt();
                boolean valid = buf.readBoolean();
                // Each flag is read before its string, so a false flag consumes one boolean and
                // leaves the field null.
                String msg = buf.readBoolean() ? buf.method_19772() : null;
                String latest = buf.readBoolean() ? buf.method_19772() : null;
                String url = buf.readBoolean() ? buf.method_19772() : null;
                boolean allowWebSharing = buf.readBoolean();
                return new HandshakeResponseS2C(version, protocol, valid, msg, latest, url, allowWebSharing);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
