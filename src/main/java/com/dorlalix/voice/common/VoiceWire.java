package com.dorlalix.voice.common;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.UUID;

/**
 * Datagram framing shared by the client and relay. Pure byte logic with no
 * Minecraft dependencies, so it is identical on both sides.
 */
public final class VoiceWire {

    private VoiceWire() {
        // static utility
    }

    /** Parsed view of a datagram header (the clear-text prefix). */
    public record Header(UUID senderUuid, byte[] iv, int cipherOffset, int cipherLength) {}

    /**
     * Encrypt a logical {@code [type][payload]} body into a wire datagram.
     *
     * @param senderUuid session identity placed in the clear header
     * @param key        that session's key
     * @param type       body type (e.g. {@link VoiceProtocol#TYPE_MIC})
     * @param payload    type-specific payload, or null/empty for control packets
     * @return the complete datagram, ready to hand to a {@code DatagramSocket}
     */
    public static byte[] encode(UUID senderUuid, byte[] key, byte type, byte[] payload)
            throws GeneralSecurityException {
        // A null payload is treated like an empty one, producing a one-byte body holding only the
        // type.
        int payloadLen = payload == null ? 0 : payload.length;
        byte[] body = new byte[1 + payloadLen];
        body[0] = type;
        if (payloadLen > 0) {
            System.arraycopy(payload, 0, body, 1, payloadLen);
        }

        // A fresh IV is generated for every datagram and sent in the clear header.
        byte[] iv = VoiceCrypto.newIv();
        byte[] cipher = VoiceCrypto.encrypt(key, iv, body, 0, body.length);

        // The total length is 29 + cipher length.
        ByteBuffer buf = ByteBuffer.allocate(VoiceProtocol.HEADER_BYTES + cipher.length);
        buf.put(VoiceProtocol.MAGIC);
        putUuid(buf, senderUuid);
        buf.put(iv);
        buf.put(cipher);
        return buf.array();
    }

    /**
     * Parse the clear-text header of a received datagram.
     *
     * @return the header, or null if the datagram is malformed/not DorlaLix
     */
    public static Header parseHeader(byte[] data, int length) {
        // Header plus at least 16 bytes of ciphertext.
        if (length < VoiceProtocol.HEADER_BYTES + 16) {
            // Anything shorter than the header plus 16 ciphertext bytes is rejected before any
            // lookup or decryption.
            return null;
        }
        if (data[0] != VoiceProtocol.MAGIC) {
            return null;
        }
        // Reading starts after the magic byte: 16 bytes of UUID, then 12 bytes of IV.
        ByteBuffer buf = ByteBuffer.wrap(data, 1, length - 1);
        UUID uuid = new UUID(buf.getLong(), buf.getLong());
        // The IV is copied out, so the header stays valid if the receive buffer is reused.
        byte[] iv = new byte[VoiceCrypto.IV_BYTES];
        buf.get(iv);
        int cipherOffset = VoiceProtocol.HEADER_BYTES;
        // The ciphertext runs from byte 29 to the received length, not to data.length, so stale
        // bytes from a reused buffer are excluded.
        int cipherLength = length - VoiceProtocol.HEADER_BYTES;
        return new Header(uuid, iv, cipherOffset, cipherLength);
    }

    /** Decrypt the body of a datagram once its session key is known. */
    public static byte[] decryptBody(byte[] key, Header header, byte[] data)
            throws GeneralSecurityException {
        return VoiceCrypto.decrypt(key, header.iv(), data, header.cipherOffset(), header.cipherLength());
    }

    /** Read the type byte from a decrypted body. */
    public static byte bodyType(byte[] body) {
        return body[0];
    }

    /** Write a UUID as 16 big-endian bytes (most-significant first). */
    private static void putUuid(ByteBuffer buf, UUID uuid) {
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());
    }
}
