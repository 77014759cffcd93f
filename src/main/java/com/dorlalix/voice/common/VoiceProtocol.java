package com.dorlalix.voice.common;

/**
 * Wire constants for the DorlaLix voice datagram protocol.
 *
 * <p>Every datagram is laid out as:
 * <pre>
 * [magic:u8][senderUuid:16][iv:12][ciphertext+tag]
 * </pre>
 * The sender UUID and IV travel in the clear so the relay can pick the
 * correct session key and nonce before attempting to decrypt. The whole body
 * after the IV is encrypted.
 */
public final class VoiceProtocol {

    /** Magic byte marking a DorlaLix voice datagram. */
    public static final byte MAGIC = 0x5C;

    /**
     * The UUID is written as two big-endian longs.
     */
    public static final int UUID_BYTES = 16;
    /**
     * The header is magic (1) + UUID (16) + IV (12). The IV length must match what
     * VoiceCrypto.newIv produces.
     */
    public static final int HEADER_BYTES = 1 + UUID_BYTES + VoiceCrypto.IV_BYTES; // 29
    /** Cap on a single datagram. */
    public static final int MAX_PACKET_BYTES = 1200;

    // --- Encrypted body types (first plaintext byte) ---
    public static final byte TYPE_AUTH       = 0x01; // client -> server, empty payload
    /**
     * Each type value is the first byte of the decrypted body. Changing one breaks compatibility
     * between client and relay.
     */
    public static final byte TYPE_AUTH_ACK   = 0x02; // server -> client, empty payload
    public static final byte TYPE_MIC        = 0x03; // client -> server, mic packet
    public static final byte TYPE_VOICE      = 0x04; // server -> client, voice packet
    public static final byte TYPE_KEEPALIVE  = 0x05; // empty payload
    public static final byte TYPE_PING       = 0x06; // payload = timestamp echo
    public static final byte TYPE_PONG       = 0x07; // payload = timestamp echo

    // --- Transmission mode (carried as a byte inside mic/voice payloads) ---
    public static final byte MODE_PROXIMITY    = 0;
    /**
     * Any mode other than this one is routed as proximity by the relay.
     */
    public static final byte MODE_STREAM_BOUND = 1;

    /** Default keep-alive cadence (ms). */
    public static final int DEFAULT_KEEPALIVE_MS = 1000;
    /** Silence window after which a session is considered offline. */
    public static final int DEFAULT_TIMEOUT_MS = 10_000;

    private VoiceProtocol() {
        // constants holder
    }
}
