// Stand-in for Minecraft's PacketCodec (net.minecraft.class_9139) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class class_9139<B, V> {
    private final BiConsumer<B, V> encoder;
    private final Function<B, V> decoder;

    private class_9139(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /** PacketCodec.ofStatic(encoder(buf, value), decoder(buf)) */
    public static <B, V> class_9139<B, V> method_56437(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new class_9139<>(encoder, decoder);
    }

    /** Host side: writes the value into the buffer. */
    public void encode(B buf, V value) {
        encoder.accept(buf, value);
    }

    /** Host side: reads a value from the buffer. */
    public V decode(B buf) {
        return decoder.apply(buf);
    }
}
