// Stand-in for Minecraft's RegistryByteBuf (net.minecraft.class_9129) in the stand-in host, not the real thing.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A growable byte buffer with a read index: values are written at the end and read from the front.
 * Ints, longs and floats are big-endian; strings and byte arrays carry a VarInt length.
 */
public final class class_9129 {
    private static final int MAX_STRING_CHARS = 32767;

    private byte[] data = new byte[64];
    private int writeIndex;
    private int readIndex;

    /** Host side: an empty buffer. */
    public class_9129() {}

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    // --- writing ---

    private void put(int b) {
        if (writeIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writeIndex++] = (byte) b;
    }

    /** writeBoolean */
    public void method_52964(boolean value) {
        put(value ? 1 : 0);
    }

    /** writeInt */
    public void method_53002(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) put(value >>> shift);
    }

    /** writeLong */
    public void method_52974(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) put((int) (value >>> shift));
    }

    /** writeFloat */
    public void method_52941(float value) {
        method_53002(Float.floatToIntBits(value));
    }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow. */
    public void method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put(value);
    }

    /** writeString */
    public void method_10814(String value) {
        if (value.length() > MAX_STRING_CHARS) {
            // Only the character count is checked in this stub, unlike Minecraft, which also caps
            // the UTF-8 byte length and throws Netty's EncoderException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + MAX_STRING_CHARS + ")");
        }
        method_10813(value.getBytes(StandardCharsets.UTF_8));
    }

    /** writeByteArray */
    public void method_10813(byte[] value) {
        method_10804(value.length);
        for (byte b : value) put(b);
    }

    /** writeUuid */
    public void method_10797(UUID value) {
        method_52974(value.getMostSignificantBits());
        method_52974(value.getLeastSignificantBits());
    }

    /** writeBlockPos */
    public void method_10807(class_2338 pos) {
        method_53002(pos.method_10263());
        method_53002(pos.method_10264());
        method_53002(pos.method_10260());
    }

    // --- reading ---

    private int get() {
        if (readIndex >= writeIndex) {
            throw new IndexOutOfBoundsException("read past the end of the buffer (" + writeIndex + " bytes)");
        }
        return data[readIndex++] & 0xFF;
    }

    public boolean readBoolean() {
        return get() != 0;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = (value << 8) | get();
        return value;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | get();
        return value;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** readString */
    public String method_19772() {
        String value = new String(method_10795(), StandardCharsets.UTF_8);
        if (value.length() > MAX_STRING_CHARS) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + MAX_STRING_CHARS + ")");
        }
        return value;
    }

    /** readByteArray */
    public byte[] method_10795() {
        int length = method_10816();
        if (length < 0 || length > readableBytes()) {
            // An IllegalStateException in this stub, where Minecraft throws Netty's
            // DecoderException.
            throw new IllegalStateException("Byte array length " + length + " exceeds the " + readableBytes() + " readable bytes");
        }
        byte[] out = Arrays.copyOfRange(data, readIndex, readIndex + length);
        readIndex += length;
        return out;
    }

    /** readUuid */
    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    /** readBlockPos */
    public class_2338 method_10811() {
        return new class_2338(readInt(), readInt(), readInt());
    }
}
