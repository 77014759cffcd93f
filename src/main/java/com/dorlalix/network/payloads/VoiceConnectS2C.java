/*
 * Server reply to a voice connection request, registered under the "voice_connect_response" id. It
 * carries either an error message or the relay settings: secret bytes, host, port, MTU, keep-alive
 * interval and proximity range. A leading boolean tells read which of the two layouts follows, so
 * only one of them is written.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VoiceConnectS2C(byte[] secret, String relayHost, int relayPort, int mtu, int keepAliveMs, int proximityRange, String error) implements class_8710 {
    public static final class_8710.class_9154<VoiceConnectS2C> TYPE = new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "voice_connect_response"));

    public static final class_9139<class_9129, VoiceConnectS2C> CODEC = class_9139.method_56437(
            (buf, p) -> write(buf, p),
            buf -> read(buf)
    );

    private static void write(class_9129 buf, VoiceConnectS2C p) {
        // A non-null error selects the error layout, and none of the relay fields are written.
        buf.method_52964(p.error != null);
        if (p.error != null) {
            buf.method_10814(p.error);
        } else {
            buf.method_10813(p.secret);
            buf.method_10814(p.relayHost);
            buf.method_53002(p.relayPort);
            buf.method_53002(p.mtu);
            buf.method_53002(p.keepAliveMs);
            buf.method_53002(p.proximityRange);
        }
    }

    private static VoiceConnectS2C read(class_9129 buf) {
        boolean hasError = buf.readBoolean();
        if (hasError) {
            // On the error path the client gets a null secret and host and zero for every number.
            return new VoiceConnectS2C(null, null, 0, 0, 0, 0, buf.method_19772());
        }
        // Java evaluates constructor arguments left to right, so these reads follow the write
        // order: secret, host, then the four ints.
        return new VoiceConnectS2C(buf.method_10795(), buf.method_19772(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), null);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
