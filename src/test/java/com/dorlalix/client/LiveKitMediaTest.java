package com.dorlalix.client;

import com.dorlalix.client.livekit.WebViewerCounter;

import livekit.proto.ParticipantProto;
import livekit.proto.RoomProto;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The LiveKit media layer's own logic, driven without a room. */
class LiveKitMediaTest {

    /**
     * The web-viewer kind in the participant metadata is what the counter counts.
     */
    private static RoomProto.RoomEvent webViewerJoined(String identity) {
        return RoomProto.RoomEvent.newBuilder().setParticipantConnected(RoomProto.ParticipantConnected.newBuilder()
                .setInfo(ParticipantProto.OwnedParticipant.newBuilder().setInfo(ParticipantProto.ParticipantInfo.newBuilder()
                        .setIdentity(identity).setMetadata("{\"kind\":\"web-viewer\"}")))).build();
    }

    @Test
    void aWebViewerJoiningInsideTheCooldownIsPublishedWhenItEnds() throws InterruptedException {
        WebViewerCounter counter = new WebViewerCounter();
        counter.onRoomEvent(webViewerJoined("a"));
        counter.onRoomEvent(webViewerJoined("b"));
        // The count lives in static client state, so it is read there rather than from the
        // counter.
        assertEquals(1, DorlaLixClientState.getWebViewerCount(), "the second join falls in the cooldown");
        // Waits at most 100 x 20 ms = 2 s for the deferred publish.
        for (int i = 0; i < 100 && DorlaLixClientState.getWebViewerCount() != 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, DorlaLixClientState.getWebViewerCount());
        counter.reset();
    }
}
