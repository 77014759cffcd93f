package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.ReceiverState;
import com.dorlalix.client.render.LetterboxDetector;
import com.dorlalix.client.render.StreamTextureManager;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * Manages video stream subscriptions for remote video tracks.
 *
 * Handles track.subscribed events: creates a video stream via FFI,
 * receives frames in RGBA format, uploads to StreamTextureManager.
 *
 * Receiver state machine (per track):
 *
 *   NONE ──(track subscribed)──► SUBSCRIBED ──(first frame)──► RECEIVING
 *                                                                 │
 *                              STALLED ◄──(no frames 3s)──────────┘
 *                                 │
 *                              RECEIVING ◄──(frame resumes)──────┘
 *                                 │
 *                              ENDED ◄──(EOS or unsubscribe)────┘
 */
public final class VideoStreamManager implements RoomEventDispatcher.RoomEventListener {

    private final FfiClient ffiClient;
    private final HandleRegistry handles;

    // stream_handle -> trackId mapping
    private final Map<Long, String> streamToTrackId = new ConcurrentHashMap<>();

    // trackId -> pending frame data (written by FFI callback thread, read by render thread)
    private final Map<String, PendingFrame> pendingFrames = new ConcurrentHashMap<>();

    // Reuse a direct ByteBuffer per stream to avoid per-frame allocation.
    private final Map<String, ByteBuffer> bufferPool = new ConcurrentHashMap<>();

    // Receiver state machine: trackId -> ReceiverState.
    // Removed on unsubscribe and cleanup; set to ENDED on EOS.
    private final Map<String, ReceiverState> trackStates = new ConcurrentHashMap<>();

    // Staleness tracking: trackId -> nanosecond timestamp of last received frame.
    // Used to detect RECEIVING → STALLED transitions (no frames for 3s).
    // Removed on unsubscribe, EOS and cleanup.
    private final Map<String, Long> lastFrameNanos = new ConcurrentHashMap<>();
    private static final long RECV_STALL_TIMEOUT_NANOS = 3_000_000_000L; // 3 seconds

    private record PendingFrame(ByteBuffer rgbaData, int width, int height) {
    }

    // Telemetry counters, reset every 5-second window
    private long telemetryStart = System.nanoTime();
    private int framesReceived = 0;
    private int framesDropped = 0;
    private int framesFlushed = 0;
    private long copyNanos = 0;
    private long uploadNanos = 0;

    public VideoStreamManager(FfiClient ffiClient, HandleRegistry handles) {
        this.ffiClient = ffiClient;
        this.handles = handles;
    }

    /**
     * Called when a remote track is subscribed.
     * Creates a video stream from the subscribed track.
     *
     * @param participantIdentity identity of the publishing participant
     * @param track               the OwnedTrack from the subscription event
     */
    public void onTrackSubscribed(String participantIdentity, TrackProto.OwnedTrack track) {
        TrackProto.TrackInfo trackInfo = track.getInfo();
        if (trackInfo.getKind() != TrackProto.TrackKind.KIND_VIDEO) {
            return; // Only handle video tracks
        }

        // The trackId depends only on the participant and on whether the track name contains
        // "screen", so a participant's second camera or screen track shares a trackId with the
        // first and replaces its subscription.
        String trackId = buildTrackId(participantIdentity, trackInfo.getName());
        long trackHandle = track.getHandle().getId();

        DorlaLixClient.LOGGER.info("Subscribing to video stream: {} (handle={}, sid={})",
                trackId, trackHandle, trackInfo.getSid());

        // Check if we already have a subscription for this track
        long existingStream = handles.get("video-stream-" + trackId);
        // A zero handle means no stream is registered for this trackId; any other value is
        // replaced by the new stream created below.
        if (existingStream != 0) {
            DorlaLixClient.LOGGER.info("Replacing existing subscription for {}", trackId);
            // The old handle is unmapped first so that late events from the dropped stream find no
            // trackId and are ignored.
            streamToTrackId.remove(existingStream);
            handles.removeAndDrop("video-stream-" + trackId);
            pendingFrames.remove(trackId);
            // bufferPool/trackStates/lastFrameNanos not cleared here —
            // onVideoStreamEvent will reuse/update them
        }

        // Track sid -> trackId for unsubscription (store for every trackId mapping). A replaced
        // track's sid is forgotten, so its unsubscribe leaves the newer stream alone.
        sidToTrackId.values().remove(trackId);
        sidToTrackId.put(trackInfo.getSid(), trackId);

        // Create video stream request
        VideoFrameProto.NewVideoStreamRequest streamReq = VideoFrameProto.NewVideoStreamRequest.newBuilder()
                .setTrackHandle(trackHandle)
                .setType(VideoFrameProto.VideoStreamType.VIDEO_STREAM_NATIVE)
                .setFormat(VideoFrameProto.VideoBufferType.RGBA)
                .setNormalizeStride(true)
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoStream(streamReq)
                .build();

        try {
            FfiProto.FfiResponse response = ffiClient.request(request);
            // If the response carries no new stream, nothing is registered and the track stays
            // without a state, so getReceiverState reports ENDED.
            if (response.hasNewVideoStream()) {
                long streamHandle = response.getNewVideoStream()
                        .getStream().getHandle().getId();
                handles.register("video-stream-" + trackId, streamHandle, HandleRegistry.HandleType.VIDEO_STREAM);
                streamToTrackId.put(streamHandle, trackId);
                // Initialize receiver state → SUBSCRIBED (waiting for first frame)
                trackStates.put(trackId, ReceiverState.SUBSCRIBED);
                DorlaLixClient.LOGGER.info("[Receiver] {} state: SUBSCRIBED (stream_handle={})",
                        trackId, streamHandle);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to create video stream for {}", trackId, e);
        }
    }

    // sid -> trackId mapping for unsubscription
    private final Map<String, String> sidToTrackId = new ConcurrentHashMap<>();

    /**
     * Called when a remote track is unsubscribed.
     */
    public void onTrackUnsubscribed(String participantIdentity, String trackSid) {
        // The sid entry is removed before anything else, so a repeated unsubscribe for the same
        // sid only logs at debug level and returns.
        String trackId = sidToTrackId.remove(trackSid);
        if (trackId == null) {
            DorlaLixClient.LOGGER.debug("No trackId found for unsubscribed sid: {}", trackSid);
            return;
        }

        DorlaLixClient.LOGGER.info("Unsubscribing from video stream: {}", trackId);

        long streamHandle = handles.remove("video-stream-" + trackId);
        if (streamHandle != 0) {
            streamToTrackId.remove(streamHandle);
            ffiClient.dropHandle(streamHandle);
        }
        pendingFrames.remove(trackId);
        bufferPool.remove(trackId);
        trackStates.remove(trackId);
        lastFrameNanos.remove(trackId);

        // Clean up GPU texture and letterbox state
        StreamTextureManager.removeTrack(trackId);
        LetterboxDetector.forget(trackId);
    }

    /**
     * Dispatches a video stream event from the FFI event callback thread.
     */
    public void onVideoStreamEvent(VideoFrameProto.VideoStreamEvent event) {
        long streamHandle = event.getStreamHandle();
        String trackId = streamToTrackId.get(streamHandle);
        // Events for a stream that was replaced, unsubscribed or cleaned up have no mapping and
        // are dropped here.
        if (trackId == null) {
            return;
        }

        if (event.hasFrameReceived()) {
            VideoFrameProto.VideoFrameReceived frameReceived = event.getFrameReceived();
            VideoFrameProto.OwnedVideoBuffer buffer = frameReceived.getBuffer();
            VideoFrameProto.VideoBufferInfo bufferInfo = buffer.getInfo();

            int width = bufferInfo.getWidth();
            int height = bufferInfo.getHeight();
            long dataPtr = bufferInfo.getDataPtr();

            // An empty or unaddressed frame is not copied, but its native buffer handle is still
            // released.
            if (width <= 0 || height <= 0 || dataPtr == 0) {
                if (buffer.hasHandle()) {
                    ffiClient.dropHandle(buffer.getHandle().getId());
                }
                return;
            }

            // Copy time is measured from here to the pending-frame store, so it includes the
            // letterbox detection.
            long t0 = System.nanoTime();

            // RGBA = 4 bytes/pixel at the CPU level
            int dataSize = width * height * 4;

            // Create a Pointer from the native address and read into a direct ByteBuffer.
            // Reuse buffer from pool if capacity suffices to avoid per-frame allocation.
            Pointer nativePtr = new Pointer(dataPtr);
            // One buffer is shared by a track's successive frames, so a new frame overwrites bytes
            // that the pending frame, not yet uploaded, still points to; the render thread can
            // read a mix of two frames.
            ByteBuffer rgbaData = bufferPool.get(trackId);
            // The pooled buffer only grows: a smaller frame reuses the larger buffer, and
            // clear/flip bound the readable range to this frame's bytes. For example, 1920x1080
            // needs 8,294,400 bytes, and a later 1280x720 frame writes 3,686,400 bytes into the
            // same buffer.
            if (rgbaData == null || rgbaData.capacity() < dataSize) {
                rgbaData = ByteBuffer.allocateDirect(dataSize);
                bufferPool.put(trackId, rgbaData);
            }
            rgbaData.clear();
            // Read native buffer into our pooled ByteBuffer
            ByteBuffer nativeView = nativePtr.getByteBuffer(0, dataSize);
            rgbaData.put(nativeView);
            rgbaData.flip();

            // Auto-crop: run letterbox detection and store the content rect.
            var crop = LetterboxDetector.update(trackId, dataPtr, width, height);
            StreamTextureManager.setContentRect(trackId, crop);

            // Verbose autocrop debug — once per 90 frames
            if (framesReceived % 90 == 0 && DorlaLixClient.LOGGER.isDebugEnabled()) {
                String dbg = LetterboxDetector.debugSnapshot(trackId);
                if (dbg != null) {
                    String shortId = trackId.length() > 8 ? trackId.substring(trackId.length() - 8) : trackId;
                    DorlaLixClient.LOGGER.debug(
                            "[AutoCrop] …{} {}", shortId, dbg);
                }
            }

            if (pendingFrames.containsKey(trackId)) {
                // A pending frame still present means the render thread did not upload it before
                // this one arrived; it is replaced and counted as dropped.
                framesDropped++;
            }

            // Store latest frame keyed by trackId (drop previous if not yet uploaded)
            pendingFrames.put(trackId, new PendingFrame(rgbaData, width, height));
            framesReceived++;
            copyNanos += (System.nanoTime() - t0);

            // State transition: first frame (or resume) → RECEIVING
            ReceiverState prev = trackStates.get(trackId);
            // Any state other than RECEIVING, including STALLED, ENDED or a missing entry, moves
            // to RECEIVING on a frame.
            if (prev != ReceiverState.RECEIVING) {
                trackStates.put(trackId, ReceiverState.RECEIVING);
                DorlaLixClient.LOGGER.info("[Receiver] {} state: {} → RECEIVING", trackId, prev);
            }
            // Update staleness timestamp on every received frame
            lastFrameNanos.put(trackId, System.nanoTime());

            // Release the native buffer handle
            if (buffer.hasHandle()) {
                // The handle is released only after the bytes are copied and letterbox detection
                // has read dataPtr; releasing it earlier would let the native memory be freed
                // while still in use.
                ffiClient.dropHandle(buffer.getHandle().getId());
            }
        } else if (event.hasEos()) {
            DorlaLixClient.LOGGER.info("Video stream EOS: {}", trackId);
            pendingFrames.remove(trackId);
            // EOS keeps the bufferPool entry and the trackId mappings; only an unsubscribe or
            // cleanup removes them.
            trackStates.put(trackId, ReceiverState.ENDED);
            lastFrameNanos.remove(trackId);
        }
    }

    /** Returns true if the track is currently in the RECEIVING state. */
    public boolean hasReceivedFrame(String trackId) {
        return trackStates.get(trackId) == ReceiverState.RECEIVING;
    }

    /**
     * Returns the current receiver state for the given track.
     * Defaults to ENDED if the track is unknown.
     */
    public ReceiverState getReceiverState(String trackId) {
        // An unknown track reports ENDED, the same as a track whose stream sent EOS.
        return trackStates.getOrDefault(trackId, ReceiverState.ENDED);
    }

    /**
     * Uploads all pending frames to their respective GPU textures.
     * Also detects stalled tracks and logs telemetry periodically.
     */
    public void flushFrames() {
        // This runs on the render thread while the callback thread may add entries, so a frame put
        // between the upload loop and clear() is discarded without being uploaded or counted as
        // dropped.
        for (var entry : pendingFrames.entrySet()) {
            PendingFrame frame = entry.getValue();
            if (frame != null) {
                long t0 = System.nanoTime();
                StreamTextureManager.uploadFrame(entry.getKey(), frame.rgbaData, frame.width, frame.height);
                uploadNanos += (System.nanoTime() - t0);
                framesFlushed++;
            }
        }
        pendingFrames.clear();

        // ── Staleness detection: RECEIVING → STALLED ──────────────────────────
        long stallNow = System.nanoTime();
        for (var entry : trackStates.entrySet()) {
            if (entry.getValue() != ReceiverState.RECEIVING) continue;
            Long last = lastFrameNanos.get(entry.getKey());
            // A track that is RECEIVING but has no timestamp is left as it is. A stall is noticed
            // only when this method runs, so the delay can be a little over 3 s.
            if (last != null && (stallNow - last) > RECV_STALL_TIMEOUT_NANOS) {
                trackStates.put(entry.getKey(), ReceiverState.STALLED);
                DorlaLixClient.LOGGER.info("[Receiver] {} state: RECEIVING → STALLED (no frames for ~{} ms)",
                        entry.getKey(), (stallNow - last) / 1_000_000);
            }
        }

        // ── 5-second telemetry window ─────────────────────────────────────────
        long now = System.nanoTime();
        long elapsed = now - telemetryStart;
        // The telemetry counters are written by both the callback thread and the render thread
        // without synchronization, so the reported numbers are approximate.
        if (elapsed >= 5_000_000_000L) {
            double secs = elapsed / 1_000_000_000.0;
            double recvFps = framesReceived / secs;
            double flushFps = framesFlushed / secs;
            // The averages fall back to 0 when nothing was counted, so an idle window logs 0 ms
            // instead of dividing by zero.
            double avgCopyMs = framesReceived > 0 ? (copyNanos / 1_000_000.0) / framesReceived : 0;
            double avgUploadMs = framesFlushed > 0 ? (uploadNanos / 1_000_000.0) / framesFlushed : 0;

            // Query audio + FFI metrics
            AudioStreamManager am = DorlaLixMedia.getAudioStreamManager();
            int audioLines = am != null ? am.getActiveLineCount() : 0;
            long audioStalls = am != null ? am.drainStallCount() : 0;
            long maxTickMs = DorlaLixMedia.drainMaxTickMs();
            FfiClient fc = DorlaLixMedia.getFfiClient();
            int ffiQueue = fc != null ? fc.getQueueDepth() : 0;

            DorlaLixClient.LOGGER.info(
                    "[DorlaLix Viewer] recv={}fps flush={}fps dropped={} avgCopy={}ms avgUpload={}ms " +
                    "audioLines={} audioStalls={} maxTickMs={} ffiQueue={}",
                    String.format("%.1f", recvFps), String.format("%.1f", flushFps), framesDropped,
                    String.format("%.2f", avgCopyMs), String.format("%.2f", avgUploadMs),
                    audioLines, audioStalls, maxTickMs, ffiQueue);

            telemetryStart = now;
            framesReceived = 0;
            framesFlushed = 0;
            framesDropped = 0;
            copyNanos = 0;
            uploadNanos = 0;
        }
    }

    private static String buildTrackId(String participantIdentity, String trackName) {
        String prefix;
        if (trackName != null && trackName.contains("screen")) {
            prefix = "screen";
        } else {
            prefix = "camera";
        }
        return prefix + "-" + participantIdentity;
    }

    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasTrackSubscribed()) {
            var sub = event.getTrackSubscribed();
            onTrackSubscribed(sub.getParticipantIdentity(), sub.getTrack());
        } else if (event.hasTrackUnsubscribed()) {
            var unsub = event.getTrackUnsubscribed();
            onTrackUnsubscribed(unsub.getParticipantIdentity(), unsub.getTrackSid());
        } else if (event.hasTrackPublished()) {
            var pub = event.getTrackPublished();
            TrackProto.TrackPublicationInfo info = pub.getPublication().getInfo();
            DorlaLixClient.LOGGER.info("Track published by {}: {} (sid={}, source={})",
                    pub.getParticipantIdentity(), info.getName(), info.getSid(), info.getSource());
        } else if (event.hasTrackUnpublished()) {
            var unpub = event.getTrackUnpublished();
            DorlaLixClient.LOGGER.info("Track unpublished by {}: sid={}",
                    unpub.getParticipantIdentity(), unpub.getPublicationSid());
        }
    }

    /**
     * Releases all video stream resources.
     */
    public void cleanup() {
        // Stream handles registered in the handle registry, GPU textures and letterbox state are
        // not released here.
        pendingFrames.clear();
        bufferPool.clear();
        streamToTrackId.clear();
        sidToTrackId.clear();
        trackStates.clear();
        lastFrameNanos.clear();
    }
}
