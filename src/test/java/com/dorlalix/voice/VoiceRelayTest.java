package com.dorlalix.voice;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.voice.VoiceClient;
import com.dorlalix.voice.common.VoiceCrypto;
import com.dorlalix.voice.common.VoicePackets;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;
import com.dorlalix.voice.server.VoiceRelay;
import com.dorlalix.voice.server.VoiceSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The voice client and raw peers against the server's relay over 127.0.0.1 UDP. */
class VoiceRelayTest {

    private static VoiceRelay relay;
    private static int port;
    private static class_3222 near;
    private static class_3222 alsoNear;
    private static class_3222 far;

    @BeforeAll
    static void startRelay() throws Exception {
        // Port 0 lets the OS pick a free port; the probe is closed so the relay can bind the same
        // number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // Written before init(); every peer below sends to this port, so the relay has to take its
        // port and address from this file.
        Path config = Files.createDirectories(Path.of("config/dorlalix")).resolve("config.properties");
        // Range 32 against x = 0, 10 and 100: Near and AlsoNear are 10 apart and hear each other,
        // while Far is 100 from Near and out of range.
        Files.writeString(config, "voice_relay_port=" + port + "\nvoice_bind_address=127.0.0.1\nproximity_range=32\n");
        new DorlaLix().init();

        MinecraftServer server = new MinecraftServer();
        class_3218 world = new class_3218(server);
        near = new class_3222(world, "Near", UUID.randomUUID());
        alsoNear = new class_3222(world, "AlsoNear", UUID.randomUUID());
        far = new class_3222(world, "Far", UUID.randomUUID());
        near.method_5814(0, 64, 0);
        alsoNear.method_5814(10, 64, 0);
        far.method_5814(100, 64, 0);
        server.method_3760().add(near);
        server.method_3760().add(alsoNear);
        server.method_3760().add(far);
        // One tick records the positions set above, before any mic packet is routed.
        DorlaLix.getInstance().getProximityTracker().tick(server);

        relay = DorlaLix.getInstance().getVoiceRelay();
        relay.start();
    }

    @AfterAll
    static void stopRelay() {
        relay.stop();
    }

    @Test
    void voiceClientAuthenticatesWithItsSession() throws Exception {
        VoiceSession session = relay.createSession(UUID.randomUUID());
        VoiceClient client = new VoiceClient(session.playerUuid(), session.secret(), "127.0.0.1", port, 200, 32);
        client.start();
        try {
            // Polls every 20 ms for up to 5 seconds.
            long deadline = System.currentTimeMillis() + 5000;
            while (!client.isAuthed() && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertTrue(client.isAuthed());
            assertTrue(session.isBound());
        } finally {
            client.stop();
        }
    }

    @Test
    void relayAnswersControlPacketsAndRoutesMicToSessionsInRangeOnly() throws Exception {
        try (Peer speaker = new Peer(relay.createSession(near.method_5667()));
             Peer listener = new Peer(relay.createSession(alsoNear.method_5667()));
             Peer distant = new Peer(relay.createSession(far.method_5667()))) {
            // Each peer authenticates first so the relay binds its address; an unbound session
            // could not be sent voice.
            for (Peer p : new Peer[]{speaker, listener, distant}) {
                p.send(VoiceProtocol.TYPE_AUTH, null);
                assertEquals(VoiceProtocol.TYPE_AUTH_ACK, p.receive()[0]);
            }
            speaker.send(VoiceProtocol.TYPE_KEEPALIVE, null);
            assertEquals(VoiceProtocol.TYPE_KEEPALIVE, speaker.receive()[0]);
            // The relay must echo the 8-byte stamp back, right after the PONG type byte.
            byte[] stamp = ByteBuffer.allocate(8).putLong(42L).array();
            speaker.send(VoiceProtocol.TYPE_PING, stamp);
            byte[] pong = speaker.receive();
            assertEquals(VoiceProtocol.TYPE_PONG, pong[0]);
            assertEquals(42L, ByteBuffer.wrap(pong, 1, 8).getLong());

            byte[] opus = {9, 8, 7};
            speaker.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_PROXIMITY, 5L, opus, opus.length));
            byte[] voice = listener.receive();
            assertEquals(VoiceProtocol.TYPE_VOICE, voice[0]);
            assertEquals(near.method_5667(), VoicePackets.voiceSender(voice));
            assertEquals(5L, VoicePackets.voiceSeq(voice));
            // The position sent is the speaker's, and Near stands at x = 0.
            assertEquals(0f, VoicePackets.voicePos(voice)[0]);
            assertEquals(9, voice[VoicePackets.voiceOpusOffset()]);
            // receiveOrNull waits 300 ms, so silence within that window counts as nothing sent.
            assertNull(distant.receiveOrNull(), "a session out of range gets nothing");
            assertNull(speaker.receiveOrNull(), "the speaker does not hear itself");
        }
    }

    @Test
    void packetUnderAWrongSecretIsDropped() throws Exception {
        VoiceSession session = relay.createSession(UUID.randomUUID());
        // Same player id as the real session but a fresh secret, so the datagram cannot
        // authenticate.
        try (Peer forger = new Peer(new VoiceSession(session.playerUuid(), VoiceCrypto.newSecret(), System.nanoTime()))) {
            forger.send(VoiceProtocol.TYPE_AUTH, null);
            assertNull(forger.receiveOrNull());
            assertFalse(session.isBound(), "an unauthenticated datagram binds no address");
        }
    }

    @Test
    void validDatagramResentFromAnotherAddressDoesNotMoveTheSession() throws Exception {
        VoiceSession session = relay.createSession(UUID.randomUUID());
        try (Peer player = new Peer(session); Peer other = new Peer(session)) {
            // One encoded datagram is sent twice, first from the player's socket and then
            // unchanged from another socket.
            byte[] datagram = VoiceWire.encode(session.playerUuid(), session.secret(), VoiceProtocol.TYPE_KEEPALIVE, null);
            player.socket.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", port)));
            assertEquals(VoiceProtocol.TYPE_KEEPALIVE, player.receive()[0]);
            InetSocketAddress bound = session.remoteAddress();

            other.socket.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", port)));
            // The relay does not answer the second address, and the session keeps the address it
            // bound first.
            assertNull(other.receiveOrNull());
            assertEquals(bound, session.remoteAddress());
            // The original address is still served after the resend.
            player.send(VoiceProtocol.TYPE_PING, ByteBuffer.allocate(8).putLong(7L).array());
            assertEquals(VoiceProtocol.TYPE_PONG, player.receive()[0]);
        }
    }

    /** A raw UDP peer speaking the wire protocol under one session's secret. */
    private static final class Peer implements AutoCloseable {
        private final VoiceSession session;
        private final DatagramSocket socket = new DatagramSocket();

        Peer(VoiceSession session) throws Exception {
            this.session = session;
            // A missing reply fails the test after 2 seconds instead of blocking forever.
            socket.setSoTimeout(2000);
        }

        void send(byte type, byte[] payload) throws Exception {
            byte[] datagram = VoiceWire.encode(session.playerUuid(), session.secret(), type, payload);
            socket.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", port)));
        }

        byte[] receive() throws Exception {
            // 2048 bytes is the most this peer can read from one datagram; a longer one would be
            // cut short.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            socket.receive(packet);
            VoiceWire.Header header = VoiceWire.parseHeader(packet.getData(), packet.getLength());
            // Every reply, voice included, carries the receiving session's id in its header; the
            // speaker's id is inside the body.
            assertEquals(session.playerUuid(), header.senderUuid());
            return VoiceWire.decryptBody(session.secret(), header, packet.getData());
        }

        byte[] receiveOrNull() throws Exception {
            // The 300 ms timeout stays set, so later receive() calls on this peer also wait only
            // 300 ms.
            socket.setSoTimeout(300);
            try {
                return receive();
            } catch (SocketTimeoutException e) {
                return null;
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
