package com.dorlalix.voice;

import com.dorlalix.voice.common.VoiceCrypto;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;

import java.security.GeneralSecurityException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoiceCryptoTest {

    private static final UUID SENDER = UUID.randomUUID();

    @Test
    void datagramRoundTripsAndRejectsChangedByteOrWrongKey() throws Exception {
        byte[] key = VoiceCrypto.newSecret();
        byte[] datagram = VoiceWire.encode(SENDER, key, VoiceProtocol.TYPE_MIC, new byte[]{1, 2, 3});

        VoiceWire.Header header = VoiceWire.parseHeader(datagram, datagram.length);
        assertEquals(SENDER, header.senderUuid());
        // The 4 is the type byte plus the three payload bytes, so the datagram is exactly header,
        // body and tag with nothing else added.
        assertEquals(VoiceProtocol.HEADER_BYTES + 4 + 16, datagram.length, "body plus a 16-byte tag");
        byte[] body = VoiceWire.decryptBody(key, header, datagram);
        assertArrayEquals(new byte[]{VoiceProtocol.TYPE_MIC, 1, 2, 3}, body);

        byte[] changed = datagram.clone();
        // Flipping one bit of the last byte must make decryption throw, as must a different key.
        changed[changed.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> VoiceWire.decryptBody(key, header, changed));
        assertThrows(GeneralSecurityException.class,
                () -> VoiceWire.decryptBody(VoiceCrypto.newSecret(), header, datagram));
    }

    @Test
    void everyPacketGetsAFreshIv() throws Exception {
        byte[] key = VoiceCrypto.newSecret();
        byte[] a = VoiceWire.encode(SENDER, key, VoiceProtocol.TYPE_KEEPALIVE, null);
        byte[] b = VoiceWire.encode(SENDER, key, VoiceProtocol.TYPE_KEEPALIVE, null);
        // Same key, type and empty payload in both packets, so only a per-packet IV can make these
        // header fields differ.
        assertFalse(java.util.Arrays.equals(VoiceWire.parseHeader(a, a.length).iv(), VoiceWire.parseHeader(b, b.length).iv()));
    }
}
