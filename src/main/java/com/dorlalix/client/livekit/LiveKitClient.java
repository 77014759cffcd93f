/*
 * Wraps the livekit-ffi protobuf request API for a single room session: connecting, publishing and
 * unpublishing video tracks, fetching and logging session stats, and keeping participant handles
 * current from room events. Each request returns an FfiResponse at once. Connect and publish
 * finish later, so the caller's callback is parked in a map under the returned async_id until
 * handleConnectCallback or handlePublishTrackCallback removes and runs it. Handles are stored in
 * the shared HandleRegistry under string keys ("room", "local-participant", "participant-" plus
 * identity), and other methods read them back, treating 0 as absent. disconnect clears the
 * registry and both pending maps.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import livekit.proto.FfiProto;
import livekit.proto.ParticipantProto;
import livekit.proto.RoomProto;
import livekit.proto.StatsProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * High-level LiveKit client for DorlaLix.
 * Manages connection lifecycle, room joining, track publishing
 * via the livekit-ffi Rust protobuf API.
 *
 * <p>All FFI requests are encoded as protobuf {@link FfiProto.FfiRequest}
 * and sent through the {@link FfiClient}.
 * Responses contain the result or an async_id for matching callbacks.
 */
public final class LiveKitClient implements RoomEventDispatcher.RoomEventListener {

    private final FfiClient ffiClient;
    /**
     * Shared registry, also handed out by getHandles; this class reads and writes it only through
     * the fixed string keys used below.
     */
    private final HandleRegistry handles;
    private final RoomEventDispatcher dispatcher;

    /** Pending connect requests by async_id. */
    private final Map<Long, ConnectionCallback> pendingConnects = new ConcurrentHashMap<>();
    /** Pending publish requests by async_id. */
    private final Map<Long, BiConsumer<Long, String>> pendingPublishes = new ConcurrentHashMap<>();

    /**
     * Set only after a successful connect callback and cleared by disconnect. Volatile, so a
     * thread other than the one polling the callbacks sees the current value.
     */
    private volatile boolean connected = false;

    /**
     * Callback for connection results.
     */
    public interface ConnectionCallback {
        /**
         * Runs after the same ids have been registered under "room" and "local-participant" and
         * after connected has been set, so isConnected() already returns true inside it.
         */
        void onConnected(long roomHandle, long localParticipantHandle);
        /**
         * Receives the FFI error text from the connect callback, or "Unexpected FFI response" when
         * the immediate reply carried no connect result.
         */
        void onError(String error);
    }

    /**
     * The client adds itself as a dispatcher listener here, so participant events update the
     * registry as soon as construction finishes.
     */
    public LiveKitClient(FfiClient ffiClient, HandleRegistry handles, RoomEventDispatcher dispatcher) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.dispatcher = dispatcher;
        dispatcher.addListener(this);
    }

    /**
     * Connect to a LiveKit room.
     *
     * @param url        The LiveKit WebSocket URL (wss://...)
     * @param token      The JWT access token
     * @param callback   Called on success or failure
     */
    public void connect(String url, String token, ConnectionCallback callback) {
        // connected becomes true only inside handleConnectCallback, so this guard does not stop a
        // second call made while an earlier connect is still waiting for its callback.
        if (connected) {
            DorlaLixClient.LOGGER.warn("Already connected to LiveKit room");
            return;
        }

        // Build ConnectRequest with options
        RoomProto.RoomOptions options = RoomProto.RoomOptions.newBuilder()
                .setAutoSubscribe(true)
                .setAdaptiveStream(false)
                .setDynacast(true)
                .build();

        RoomProto.ConnectRequest connectReq = RoomProto.ConnectRequest.newBuilder()
                .setUrl(url)
                .setToken(token)
                .setOptions(options)
                .build();

        // Wrap in FfiRequest
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setConnect(connectReq)
                .build();

        // Send the request
        FfiProto.FfiResponse response = ffiClient.request(request);

        // The immediate reply carries only the async_id. The real outcome arrives later as a
        // ConnectCallback with the same id, which is why the callback is stored rather than called
        // here.
        if (response.hasConnect()) {
            long asyncId = response.getConnect().getAsyncId();
            pendingConnects.put(asyncId, callback);
            DorlaLixClient.LOGGER.info("Connect request sent (async_id={})", asyncId);
        } else {
            DorlaLixClient.LOGGER.error("Unexpected response to ConnectRequest");
            callback.onError("Unexpected FFI response");
        }
    }

    /**
     * Handle a connect callback.
     * Registers room and participant handles and subscribes
     * to all existing publications from all participants.
     */
    public void handleConnectCallback(RoomProto.ConnectCallback cb) {
        // The entry is removed before the outcome is checked, so it is used up on both error and
        // success. An id that was never stored, or was cleared by disconnect, yields null: handles
        // are still registered on success, but no caller is told.
        ConnectionCallback callback = pendingConnects.remove(cb.getAsyncId());

        if (cb.hasError()) {
            String error = cb.getError();
            DorlaLixClient.LOGGER.error("LiveKit connect failed: {}", error);
            if (callback != null) {
                callback.onError(error);
            }
            return;
        }

        // When the callback has neither an error nor a result, nothing is registered and connected
        // stays false.
        if (cb.hasResult()) {
            RoomProto.ConnectCallback.Result connectResult = cb.getResult();
            long roomHandle = connectResult.getRoom().getHandle().getId();
            long localParticipantHandle = connectResult.getLocalParticipant().getHandle().getId();

            // Register room handle
            handles.register("room", roomHandle, HandleRegistry.HandleType.ROOM);
            // publishTrack, unpublishTrack, requestSessionStats and disconnect all look handles up
            // by these exact keys, so renaming them here breaks every one of those lookups.
            handles.register("local-participant", localParticipantHandle, HandleRegistry.HandleType.LOCAL_PARTICIPANT);

            // Register all remote participants and subscribe to all their publications
            for (RoomProto.ConnectCallback.ParticipantWithTracks pwt : connectResult.getParticipantsList()) {
                ParticipantProto.OwnedParticipant ownedParticipant = pwt.getParticipant();
                String identity = ownedParticipant.getInfo().getIdentity();
                // onRoomEvent uses the same "participant-" key to spot a reconnecting identity and
                // to remove a participant who leaves.
                handles.register("participant-" + identity, ownedParticipant.getHandle().getId(),
                        HandleRegistry.HandleType.PARTICIPANT);

                // Subscribe to every existing publication from this participant
                for (TrackProto.OwnedTrackPublication pub : pwt.getPublicationsList()) {
                    DorlaLixClient.LOGGER.info("Existing publication: {} ({}) from {}",
                            pub.getInfo().getSid(), pub.getInfo().getSource(), identity);

                    RoomProto.SetSubscribedRequest subscribeReq = RoomProto.SetSubscribedRequest.newBuilder()
                            .setSubscribe(true)
                            .setPublicationHandle(pub.getHandle().getId())
                            .build();
                    // Each subscribe is sent on its own and its response is ignored. A failure is
                    // logged and the loop moves to the next publication, so one bad publication
                    // does not stop the connect from completing.
                    try {
                        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                                .setSetSubscribed(subscribeReq)
                                .build();
                        ffiClient.request(request);
                    } catch (Exception e) {
                        DorlaLixClient.LOGGER.warn("Failed to subscribe to pre-existing publication {} from {}: {}",
                                pub.getInfo().getSid(), identity, e.getMessage());
                    }
                }
            }

            // This is set after every registration and subscribe attempt but before the caller's
            // onConnected, so other methods only see a connected client once its handles are in
            // place.
            connected = true;

            DorlaLixClient.LOGGER.info("Connected to LiveKit room (room_handle={}, local_participant={})",
                    roomHandle, localParticipantHandle);

            if (callback != null) {
                callback.onConnected(roomHandle, localParticipantHandle);
            }
        }
    }

    /**
     * Disconnect from the current LiveKit room.
     */
    public void disconnect() {
        // The check is on the flag, not on pending work: a connect still awaiting its callback
        // makes this return early and keeps its pending entry.
        if (!connected) return;

        long roomHandle = handles.get("room");
        // A missing room handle (0) skips the FFI request, but the local cleanup below still runs.
        if (roomHandle != 0) {
            RoomProto.DisconnectRequest disconnectReq = RoomProto.DisconnectRequest.newBuilder()
                    .setRoomHandle(roomHandle)
                    .build();

            FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                    .setDisconnect(disconnectReq)
                    .build();

            // The exception is caught and logged so that clearing the registry and pending maps
            // still happens when the request fails.
            try {
                ffiClient.request(request);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Error sending disconnect request", e);
            }
        }

        // Once both maps are empty, late connect or publish callbacks for earlier async_ids find
        // no consumer and only log.
        handles.dropAll();
        pendingConnects.clear();
        pendingPublishes.clear();
        connected = false;

        DorlaLixClient.LOGGER.info("Disconnected from LiveKit room");
    }

    /**
     * Publish a local video track.
     *
     * @param trackHandle  The local video track handle to publish
     * @param source       The track source (CAMERA or SCREENSHARE)
     * @param onPublished  Called with (publicationHandle, trackSid) on success
     */
    public void publishTrack(long trackHandle, TrackProto.TrackSource source,
                             BiConsumer<Long, String> onPublished) {
        // Readiness is judged by the registered room handle rather than the connected flag. Both
        // are set together in handleConnectCallback.
        long roomHandle = handles.get("room");
        if (roomHandle == 0) {
            DorlaLixClient.LOGGER.warn("Cannot publish track — not connected");
            return;
        }

        // Codec depends on source: screenshare → VP8, anything else → H.264
        VideoFrameProto.VideoCodec codec = (source == TrackProto.TrackSource.SOURCE_SCREENSHARE)
                ? VideoFrameProto.VideoCodec.VP8
                : VideoFrameProto.VideoCodec.H264;

        // Build publish options
        RoomProto.TrackPublishOptions.Builder optionsBuilder = RoomProto.TrackPublishOptions.newBuilder()
                .setSource(source)
                .setVideoCodec(codec)
                .setSimulcast(false);

        // Set video encoding for bitrate control
        if (source == TrackProto.TrackSource.SOURCE_SCREENSHARE) {
            // Screen share is capped at 5,000,000 bit/s and 60 fps. At full rate that is about
            // 5,000,000 / 60 ≈ 83,333 bits per frame.
            optionsBuilder.setVideoEncoding(
                    RoomProto.VideoEncoding.newBuilder()
                            .setMaxBitrate(5_000_000L)   // 5 Mbps
                            .setMaxFramerate(60.0)
                            .build()
            );
        } else if (source == TrackProto.TrackSource.SOURCE_CAMERA) {
            // Camera is capped at 1,500,000 bit/s and 30 fps, about 50,000 bits per frame. Any
            // other source gets H.264 with no encoding limits set.
            optionsBuilder.setVideoEncoding(
                    RoomProto.VideoEncoding.newBuilder()
                            .setMaxBitrate(1_500_000L)   // 1.5 Mbps
                            .setMaxFramerate(30.0)
                            .build()
            );
        }

        RoomProto.PublishTrackRequest publishReq = RoomProto.PublishTrackRequest.newBuilder()
                .setLocalParticipantHandle(handles.get("local-participant"))
                .setTrackHandle(trackHandle)
                .setOptions(optionsBuilder.build())
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setPublishTrack(publishReq)
                .build();

        // Unlike the stats, subscribe, disconnect and unpublish requests, an exception here is not
        // caught and reaches the caller. A reply without a publish result means onPublished is
        // never stored or called.
        FfiProto.FfiResponse response = ffiClient.request(request);
        if (response.hasPublishTrack()) {
            long asyncId = response.getPublishTrack().getAsyncId();
            if (onPublished != null) {
                // A null consumer is not stored, so the later callback only logs. A track torn down
                // before the callback arrives has its late publication undone instead of reported.
                pendingPublishes.put(asyncId, (pubHandle, sid) -> {
                    if (handles.containsHandle(trackHandle)) {
                        onPublished.accept(pubHandle, sid);
                    } else {
                        unpublishTrack(sid);
                        ffiClient.dropHandle(pubHandle);
                    }
                });
            }
            DorlaLixClient.LOGGER.info("Publish track request sent (async_id={})", asyncId);
        }
    }

    /**
     * Handle a publish track callback.
     */
    public void handlePublishTrackCallback(RoomProto.PublishTrackCallback cb) {
        // The consumer is removed whatever the outcome. On error it is dropped without being run,
        // so a caller of publishTrack is never told about a failed publish.
        BiConsumer<Long, String> callback = pendingPublishes.remove(cb.getAsyncId());
        if (cb.hasError()) {
            DorlaLixClient.LOGGER.error("Publish track failed: {}", cb.getError());
        } else if (cb.hasPublication()) {
            long pubHandle = cb.getPublication().getHandle().getId();
            String sid = cb.getPublication().getInfo().getSid();
            DorlaLixClient.LOGGER.info("Track published (publication_handle={}, sid={})", pubHandle, sid);
            if (callback != null) {
                callback.accept(pubHandle, sid);
            }
        }
    }

    /**
     * Request session stats. Fire-and-forget; result arrives as a
     * {@link RoomProto.GetSessionStatsCallback}.
     */
    public void requestSessionStats() {
        long roomHandle = handles.get("room");
        // With no room registered this returns without sending anything, and no stats callback
        // follows.
        if (roomHandle == 0) return;
        RoomProto.GetSessionStatsRequest req = RoomProto.GetSessionStatsRequest.newBuilder()
                .setRoomHandle(roomHandle)
                .build();
        try {
            ffiClient.request(FfiProto.FfiRequest.newBuilder()
                    .setGetSessionStats(req)
                    .build());
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("requestSessionStats failed: {}", e.getMessage());
        }
    }

    /**
     * Handle a GetSessionStats callback. Logs the selected ICE candidate
     * pair for each peer connection plus the raw track-level RTP stats.
     */
    public void handleGetSessionStatsCallback(RoomProto.GetSessionStatsCallback cb) {
        if (cb.hasError()) {
            DorlaLixClient.LOGGER.debug("[ICE] stats error: {}", cb.getError());
            return;
        }
        if (!cb.hasResult()) return;

        RoomProto.GetSessionStatsCallback.Result result = cb.getResult();
        // describeActivePair returns null when the list has no nominated candidate pair, and that
        // side's ICE line is then skipped.
        String pubLine = describeActivePair(result.getPublisherStatsList(), "publisher");
        String subLine = describeActivePair(result.getSubscriberStatsList(), "subscriber");
        if (pubLine != null) DorlaLixClient.LOGGER.info("[ICE] {}", pubLine);
        if (subLine != null) DorlaLixClient.LOGGER.info("[ICE] {}", subLine);

        // The flag picks the direction: publisher stats are scanned only for outbound RTP and
        // subscriber stats only for inbound RTP, so each side logs only its own media direction.
        logRtpSummary(result.getPublisherStatsList(), true, "tx");
        logRtpSummary(result.getSubscriberStatsList(), false, "rx");
    }

    /**
     * Logs one line per matching RTP entry; entries of other kinds are skipped silently.
     */
    private static void logRtpSummary(List<StatsProto.RtcStats> stats,
                                      boolean outbound, String tag) {
        for (StatsProto.RtcStats s : stats) {
            if (outbound && s.hasOutboundRtp()) {
                StatsProto.RtcStats.OutboundRtp o = s.getOutboundRtp();
                StatsProto.OutboundRtpStreamStats rtp = o.getOutbound();
                // Integer conversions truncate. A target of 2,499,999 bit/s logs as 2499 kbps, and
                // 1,048,576 bytes sent logs as 1024 KB. The rid is shown as "/rid" only when
                // non-empty, and the quality-limitation enum name is printed with "LIMITATION_"
                // removed.
                DorlaLixClient.LOGGER.info(
                        "[RTC {}] {}{} {}x{} {} fps, encoded={} key={}, target={}kbps"
                                + " sent={}KB pkts={} nack={} pli={} qlim={}",
                        tag, o.getStream().getKind(),
                        rtp.getRid().isEmpty() ? "" : "/" + rtp.getRid(),
                        rtp.getFrameWidth(), rtp.getFrameHeight(),
                        String.format("%.1f", rtp.getFramesPerSecond()),
                        rtp.getFramesEncoded(), rtp.getKeyFramesEncoded(),
                        (int) (rtp.getTargetBitrate() / 1000.0),
                        o.getSent().getBytesSent() / 1024,
                        o.getSent().getPacketsSent(),
                        rtp.getNackCount(), rtp.getPliCount(),
                        rtp.getQualityLimitationReason().name()
                                .replace("LIMITATION_", ""));
            } else if (!outbound && s.hasInboundRtp()) {
                StatsProto.RtcStats.InboundRtp i = s.getInboundRtp();
                StatsProto.InboundRtpStreamStats rtp = i.getInbound();
                // Jitter is multiplied by 1000 and printed with one decimal as milliseconds. For
                // example, 0.0123 becomes "12.3".
                DorlaLixClient.LOGGER.info(
                        "[RTC {}] {} {}x{} {} fps, recv={} decoded={} dropped={},"
                                + " pktsLost={} jitter={}ms nack={} pli={}",
                        tag, i.getStream().getKind(),
                        rtp.getFrameWidth(), rtp.getFrameHeight(),
                        String.format("%.1f", rtp.getFramesPerSecond()),
                        rtp.getFramesReceived(),
                        rtp.getFramesDecoded(), rtp.getFramesDropped(),
                        i.getReceived().getPacketsLost(),
                        String.format("%.1f", i.getReceived().getJitter() * 1000.0),
                        rtp.getNackCount(), rtp.getPliCount());
            }
        }
    }

    /**
     * In one pass, local and remote candidates are indexed by their stats id, and the nominated
     * pair with the most packets sent is kept. For example, nominated pairs with 120 and 450
     * packets sent give the 450 one, and non-nominated pairs never count. Candidates that are
     * missing or have no type show as "?". The protocol comes only from the local candidate.
     */
    private static String describeActivePair(List<StatsProto.RtcStats> stats,
                                             String label) {
        Map<String, StatsProto.IceCandidateStats> localCands = new HashMap<>();
        Map<String, StatsProto.IceCandidateStats> remoteCands = new HashMap<>();
        StatsProto.CandidatePairStats best = null;

        for (StatsProto.RtcStats s : stats) {
            if (s.hasLocalCandidate()) {
                localCands.put(s.getLocalCandidate().getRtc().getId(),
                        s.getLocalCandidate().getCandidate());
            } else if (s.hasRemoteCandidate()) {
                remoteCands.put(s.getRemoteCandidate().getRtc().getId(),
                        s.getRemoteCandidate().getCandidate());
            } else if (s.hasCandidatePair()) {
                StatsProto.CandidatePairStats cp = s.getCandidatePair().getCandidatePair();
                // The comparison is strict, so among pairs with equal packet counts the first one
                // seen is kept.
                if (cp.getNominated()
                        && (best == null || cp.getPacketsSent() > best.getPacketsSent())) {
                    best = cp;
                }
            }
        }
        if (best == null) return null;

        StatsProto.IceCandidateStats local = localCands.get(best.getLocalCandidateId());
        StatsProto.IceCandidateStats remote = remoteCands.get(best.getRemoteCandidateId());
        String localStr = (local != null && local.hasCandidateType())
                ? formatCandidate(local) : "?";
        String remoteStr = (remote != null && remote.hasCandidateType())
                ? formatCandidate(remote) : "?";
        String protocol = local != null ? local.getProtocol() : "?";
        // Round-trip time is scaled by 1000 and truncated, so 0.0427 becomes 42 ms.
        int rttMs = (int) (best.getCurrentRoundTripTime() * 1000);
        return String.format("%s active: %s→%s %s rtt=%dms sent=%d recv=%d",
                label, localStr, remoteStr, protocol, rttMs,
                best.getPacketsSent(), best.getPacketsReceived());
    }

    /**
     * Returns the candidate type name. Only for a RELAY candidate that has a relay protocol is ":"
     * and that protocol's enum name appended, with "TRANSPORT_" removed.
     */
    private static String formatCandidate(StatsProto.IceCandidateStats c) {
        // CandidateType enum name e.g. "HOST", "RELAY", "SRFLX".
        String type = c.getCandidateType().name();
        if (c.getCandidateType() == StatsProto.IceCandidateType.RELAY && c.hasRelayProtocol()) {
            return type + ":" + c.getRelayProtocol().name().replace("TRANSPORT_", "");
        }
        return type;
    }

    /**
     * Unpublish a previously-published local video track and stop it.
     */
    public void unpublishTrack(String trackSid) {
        long localParticipant = handles.get("local-participant");
        // Does nothing without a local participant or with a null or empty sid. The publish
        // consumer in publishTrack can therefore call this after disconnect without sending a
        // request.
        if (localParticipant == 0 || trackSid == null || trackSid.isEmpty()) return;
        RoomProto.UnpublishTrackRequest req = RoomProto.UnpublishTrackRequest.newBuilder()
                .setLocalParticipantHandle(localParticipant)
                .setTrackSid(trackSid)
                .setStopOnUnpublish(true)
                .build();
        // setStopOnUnpublish also asks the FFI side to stop the track. Failures are logged only at
        // debug level and never reach the caller.
        try {
            ffiClient.request(FfiProto.FfiRequest.newBuilder().setUnpublishTrack(req).build());
            DorlaLixClient.LOGGER.debug("Unpublish sent for sid={}", trackSid);
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Unpublish failed (sid={}): {}", trackSid, e.getMessage());
        }
    }

    /**
     * Logs a subscribe/unsubscribe request for a remote track publication;
     * no FFI request is sent.
     */
    public void setSubscribed(long publicationHandle, boolean subscribe) {
        DorlaLixClient.LOGGER.debug("setSubscribed(handle={}, subscribe={})", publicationHandle, subscribe);
    }

    // --- RoomEventDispatcher.RoomEventListener ---

    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        // Only participant connect, participant disconnect and connection-state events are
        // handled; every other room event is ignored.
        if (event.hasParticipantConnected()) {
            ParticipantProto.OwnedParticipant ownedParticipant = event.getParticipantConnected().getInfo();
            String identity = ownedParticipant.getInfo().getIdentity();

            // Check for reconnection — if we already have a handle for this identity,
            // the previous one is stale
            long oldHandle = handles.get("participant-" + identity);
            // A non-zero handle means this identity was already registered, either at connect or
            // by an earlier event. It is removed and dropped before the new one is registered, so
            // the key never points at the old handle.
            if (oldHandle != 0) {
                DorlaLixClient.LOGGER.info("Participant reconnected: {} (replacing handle)", identity);
                handles.removeAndDrop("participant-" + identity);
            } else {
                DorlaLixClient.LOGGER.info("Participant connected: {}", identity);
            }

            handles.register("participant-" + identity, ownedParticipant.getHandle().getId(),
                    HandleRegistry.HandleType.PARTICIPANT);
        } else if (event.hasParticipantDisconnected()) {
            String participantIdentity = event.getParticipantDisconnected().getParticipantIdentity();
            DorlaLixClient.LOGGER.info("Participant disconnected: {}", participantIdentity);
            // The registry entry is removed and dropped by the same key format used at connect and
            // join.
            handles.removeAndDrop("participant-" + participantIdentity);
        } else if (event.hasConnectionStateChanged()) {
            DorlaLixClient.LOGGER.info("Connection state: {}", event.getConnectionStateChanged().getState());
        }
    }

    // --- Status ---

    public boolean isConnected() {
        return connected;
    }

    public HandleRegistry getHandles() { return handles; }
    public RoomEventDispatcher getDispatcher() { return dispatcher; }
}
