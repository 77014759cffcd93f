package com.dorlalix.voice.common;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Logical packet bodies (the bytes inside the encrypted envelope) for the two
 * media types. Pure logic; like {@link VoiceWire} this adds no Minecraft
 * dependency. Position is sent as three big-endian floats (12 bytes).
 * Readers take the decrypted body, whose first byte is the body type.
 */
public final class VoicePackets {

    private static final int SEQ_BYTES = 8;
    private static final int POS_BYTES = 12;

    private VoicePackets() {
        // static utility
    }

    // --- Inbound mic packet (client -> relay) -----------------------------
    //   payload = [mode:u8][seq:u64][opus]

    /** Build a mic packet payload (before encryption). */
    public static byte[] micPayload(byte mode, long sequence, byte[] opus, int opusLength) {
        // The mic payload carries no type byte; VoiceWire.encode prepends it. For 100 Opus bytes
        // the buffer is 1 + 8 + 100 = 109 bytes.
        ByteBuffer b = ByteBuffer.allocate(1 + SEQ_BYTES + opusLength);
        b.put(mode);
        b.putLong(sequence);
        // Only the first opusLength bytes are copied, so a reused, oversized opus buffer is fine.
        // opusLength must not exceed opus.length.
        b.put(opus, 0, opusLength);
        return b.array();
    }

    /** Read the mic mode byte. */
    public static byte micMode(byte[] body) {
        // Readers index the decrypted body, whose byte 0 is the type. Every payload offset is
        // therefore shifted by one from the builders.
        return body[1];
    }

    /** Read the mic sequence number. */
    public static long micSeq(byte[] body) {
        return ByteBuffer.wrap(body, 2, SEQ_BYTES).getLong();
    }

    /** Offset within a mic body where the Opus payload begins. */
    public static int micOpusOffset() {
        // The type byte, mode byte and 8-byte sequence give an offset of 1 + 1 + 8 = 10.
        return 2 + SEQ_BYTES;
    }

    // --- Outbound voice packet (relay -> client) --------------------------
    //   payload = [sender:16][seq:u64][mode:u8][posX:f32][posY:f32][posZ:f32][opus]

    /** Build a voice packet payload carrying the speaker identity + position. */
    public static byte[] voicePayload(UUID sender, long sequence, byte mode,
                                      float x, float y, float z,
                                      byte[] opus, int opusOffset, int opusLength) {
        // Size is 16 + 8 + 1 + 12 + opusLength, i.e. 37 bytes of fixed fields before the Opus
        // data.
        ByteBuffer b = ByteBuffer.allocate(VoiceProtocol.UUID_BYTES + SEQ_BYTES
                + 1 + POS_BYTES + opusLength);
        // The UUID is written most-significant half first, matching voiceSender and
        // VoiceWire.putUuid.
        b.putLong(sender.getMostSignificantBits());
        b.putLong(sender.getLeastSignificantBits());
        b.putLong(sequence);
        b.put(mode);
        b.putFloat(x).putFloat(y).putFloat(z);
        b.put(opus, opusOffset, opusLength);
        return b.array();
    }

    /** Read the speaker UUID from an inbound voice body. */
    public static UUID voiceSender(byte[] body) {
        ByteBuffer b = ByteBuffer.wrap(body, 1, VoiceProtocol.UUID_BYTES);
        return new UUID(b.getLong(), b.getLong());
    }

    /** Read the sequence number from an inbound voice body. */
    public static long voiceSeq(byte[] body) {
        return ByteBuffer.wrap(body, 1 + VoiceProtocol.UUID_BYTES, SEQ_BYTES).getLong();
    }

    /** Read the mode byte from an inbound voice body. */
    public static byte voiceMode(byte[] body) {
        // This is offset 1 + 16 + 8 = 25 in the decrypted body.
        return body[1 + VoiceProtocol.UUID_BYTES + SEQ_BYTES];
    }

    /** Read the speaker position ({x,y,z}) from an inbound voice body. */
    public static float[] voicePos(byte[] body) {
        // This is offset 26; the three floats occupy bytes 26 through 37.
        int off = 1 + VoiceProtocol.UUID_BYTES + SEQ_BYTES + 1;
        ByteBuffer b = ByteBuffer.wrap(body, off, POS_BYTES);
        return new float[] {b.getFloat(), b.getFloat(), b.getFloat()};
    }

    /** Offset within a voice body where the Opus payload begins. */
    public static int voiceOpusOffset() {
        // This is 1 + 16 + 8 + 1 + 12 = 38, the first Opus byte after the type byte.
        return 1 + VoiceProtocol.UUID_BYTES + SEQ_BYTES + 1 + POS_BYTES;
    }
}
