/*
 * Reports license validity to the client with an optional message. It is encoded as the validity
 * flag, then a presence flag, then the message only when one exists.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Server → client: license validation status. */
public record LicenseStatusS2C(boolean licenseValid, String message) implements class_8710 {
    public static final class_8710.class_9154<LicenseStatusS2C> TYPE =
            new class_8710.class_9154<>(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "license_status"));

    public static final class_9139<class_9129, LicenseStatusS2C> CODEC = class_9139.method_56437(
            (buf, payload) -> {
                buf.method_52964(payload.licenseValid);
                // The presence flag lets a null message survive the round trip. The decoder reads
                // the string only when this flag is true and otherwise yields null, so the two
                // lambdas must keep the flag and string in this order.
                buf.method_52964(payload.message != null);
                if (payload.message != null) buf.method_10814(payload.message);
            },
            buf -> {
                boolean valid = buf.readBoolean();
                String msg = buf.readBoolean() ? buf.method_19772() : null;
                return new LicenseStatusS2C(valid, msg);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
