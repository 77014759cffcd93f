package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.audio.AudioSink;
import com.dorlalix.client.audio.AudioSinks;
import com.dorlalix.client.audio.JavaSoundAudioSink;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;

import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Manages subscriber-side audio. Every subscribed audio track gets a
 * livekit AudioStream pulled from the FFI; its decoded PCM is written to
 * an AudioSink obtained from {@link AudioSinks}.
 *
 * A per-playback spatial gain is applied to the PCM before it is written.
 * See {@link StreamAudioSpatializer} for the gain curve.
 */
public final class AudioStreamManager implements RoomEventDispatcher.RoomEventListener {

    /** Playback format requested from the FFI and used for the sink. */
    private static final int PLAYBACK_SAMPLE_RATE = 48000;
    private static final int PLAYBACK_CHANNELS    = 2;

    /** One-pole smoothing factor: fraction of the remaining gap to the target gain closed per frame. */
    private static final float GAIN_SMOOTH = 0.08f;

    private final FfiClient      ffiClient;
    private final HandleRegistry handles;

    /** Per-stream playback state: the sink plus the stream's spatial gain. */
    private static final class AudioPlayback {
        final AudioSink sink;
        final long      streamHandle;
        volatile float  targetGain;
        /**
         * Read and written only inside applyGain on the audio event path; targetGain is volatile
         * because updateSpatialGain writes it from another thread.
         */
        float           currentGain;

        AudioPlayback(AudioSink sink, long streamHandle) {
            this.sink = sink;
            this.streamHandle = streamHandle;
        }
    }

    private final Map<Long, AudioPlayback>  activePlaybacks   = new ConcurrentHashMap<>();
    /** streamHandle → participant identity. */
    private final Map<Long, String>         streamToParticipant = new ConcurrentHashMap<>();
    /** track SID → participant identity, remembered at subscribe time. */
    private final Map<String, String>       sidToParticipant = new ConcurrentHashMap<>();

    /** Incremented whenever a frame is dropped because the sink had no room.
     *  Reset by drainStallCount(). */
    private final AtomicLong audioStallCount = new AtomicLong();

    public AudioStreamManager(FfiClient ffiClient, HandleRegistry handles) {
        this.ffiClient = ffiClient;
        this.handles   = handles;
    }

    // -----------------------------------------------------------------
    // Subscribe / unsubscribe
    // -----------------------------------------------------------------

    public void onTrackSubscribed(String participantIdentity, TrackProto.OwnedTrack ownedTrack) {
        TrackProto.TrackInfo info = ownedTrack.getInfo();
        if (info.getKind() != TrackProto.TrackKind.KIND_AUDIO) return;

        String trackSid = info.getSid();
        DorlaLixClient.LOGGER.info("Subscribing to audio stream from: {} (sid={})",
                participantIdentity, trackSid);

        // If a stream is already registered for this sid, tear it down first
        // so its native AudioStream handle is not leaked.
        long existingStream = handles.get("audio-stream-" + trackSid);
        // A zero handle means no stream is registered for this sid.
        if (existingStream != 0) {
            DorlaLixClient.LOGGER.info("Replacing existing audio subscription for sid={}", trackSid);
            AudioPlayback oldPlayback = activePlaybacks.remove(existingStream);
            if (oldPlayback != null) {
                try { oldPlayback.sink.close(); } catch (Exception e) { /* ignored */ }
            }
            streamToParticipant.remove(existingStream);
            handles.removeAndDrop("audio-stream-" + trackSid);
        }

        // Recorded before the FFI request, so an unsubscribe for this sid still clears the entry
        // even if creating the stream fails.
        sidToParticipant.put(trackSid, participantIdentity);

        AudioFrameProto.NewAudioStreamRequest streamReq = AudioFrameProto.NewAudioStreamRequest.newBuilder()
                .setTrackHandle(ownedTrack.getHandle().getId())
                .setType(AudioFrameProto.AudioStreamType.AUDIO_STREAM_NATIVE)
                .setSampleRate(PLAYBACK_SAMPLE_RATE)
                .setNumChannels(PLAYBACK_CHANNELS)
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewAudioStream(streamReq)
                .build();

        try {
            FfiProto.FfiResponse response = ffiClient.request(request);

            if (response.hasNewAudioStream()) {
                AudioFrameProto.NewAudioStreamResponse result = response.getNewAudioStream();
                long streamHandle = result.getStream().getHandle().getId();
                // The stream is registered under its sid before the sink is opened; if opening the
                // sink throws, the catch below tears it down as an unsubscribe does.
                handles.register("audio-stream-" + trackSid, streamHandle, HandleRegistry.HandleType.AUDIO_STREAM);
                streamToParticipant.put(streamHandle, participantIdentity);

                // Open the playback sink, falling back to the default JavaSound device.
                AudioSink sink = AudioSinks.open(PLAYBACK_SAMPLE_RATE, PLAYBACK_CHANNELS,
                        false,
                        () -> {
                            try {
                                return JavaSoundAudioSink.openDefault(
                                        PLAYBACK_SAMPLE_RATE, PLAYBACK_CHANNELS, 19200);
                            } catch (Exception ex) {
                                // The supplier cannot throw checked exceptions, so failures are
                                // wrapped and reach the outer catch.
                                throw new RuntimeException(ex);
                            }
                        });
                AudioPlayback playback = new AudioPlayback(sink, streamHandle);
                activePlaybacks.put(streamHandle, playback);

                DorlaLixClient.LOGGER.info("Audio playback started for {} (stream_handle={})",
                        participantIdentity, streamHandle);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to create audio stream for {}", participantIdentity, e);
            onTrackUnsubscribed(participantIdentity, trackSid);
        }
    }

    public void onTrackUnsubscribed(String participantIdentity, String trackSid) {
        // Only tracks we subscribed to (and remembered by sid) are torn down.
        String storedParticipant = sidToParticipant.remove(trackSid);
        // Unknown or already removed sids return here, which also makes a repeated unsubscribe a
        // no-op.
        if (storedParticipant == null) return;

        DorlaLixClient.LOGGER.info("Unsubscribing from audio stream: {} (sid={})",
                storedParticipant, trackSid);

        long streamHandle = handles.remove("audio-stream-" + trackSid);
        if (streamHandle != 0) {
            AudioPlayback playback = activePlaybacks.remove(streamHandle);
            if (playback != null) {
                playback.sink.close();
            }
            streamToParticipant.remove(streamHandle);
            ffiClient.dropHandle(streamHandle);
        }
    }

    // -----------------------------------------------------------------
    // Hot path — per-frame audio events
    // -----------------------------------------------------------------

    public void onAudioStreamEvent(AudioFrameProto.AudioStreamEvent audioEvent) {
        long streamHandle = audioEvent.getStreamHandle();

        AudioPlayback playback = activePlaybacks.get(streamHandle);
        // Events for streams with no playback are ignored, including frames arriving after an
        // unsubscribe; their frame handles are still dropped below.
        if (playback == null && !audioEvent.hasFrameReceived()) return;

        if (audioEvent.hasFrameReceived()) {
            AudioFrameProto.AudioFrameReceived frameReceived = audioEvent.getFrameReceived();
            AudioFrameProto.OwnedAudioFrameBuffer frame = frameReceived.getFrame();
            AudioFrameProto.AudioFrameBufferInfo info = frame.getInfo();

            long dataPtr = info.getDataPtr();
            int samplesPerChannel = info.getSamplesPerChannel();
            int numChannels = info.getNumChannels();
            int totalSamples = samplesPerChannel * numChannels;
            // Each interleaved sample is 16-bit PCM, so the byte size is samples times channels
            // times 2; 480 samples per channel in stereo gives 1920 bytes.
            int dataSize = totalSamples * 2;

            if (playback != null && dataPtr != 0 && dataSize > 0) {
                // Drop the frame and count a stall when the sink has no room for it.
                if (playback.sink.available() < dataSize) {
                    audioStallCount.incrementAndGet();
                } else {
                    Pointer nativePtr = new Pointer(dataPtr);
                    // The native buffer is copied into a Java array before gain is applied, so the
                    // frame memory is only read and never written.
                    byte[] pcmData = nativePtr.getByteArray(0, dataSize);
                    // Spatial gain applied in-place before writing.
                    applyGain(playback, pcmData);
                    playback.sink.write(pcmData, 0, pcmData.length);
                }
            }

            // The frame handle is dropped whether the frame was played, dropped for lack of room or
            // playback, or had no data; skipping this would leak one native buffer per frame.
            if (frame.hasHandle()) {
                ffiClient.dropHandle(frame.getHandle().getId());
            }
        } else if (audioEvent.hasEos()) {
            String participant = streamToParticipant.get(streamHandle);
            DorlaLixClient.LOGGER.info("Audio stream EOS: {}", participant);
        }
    }

    // -----------------------------------------------------------------
    // Spatial gain
    // -----------------------------------------------------------------

    /**
     * Refresh every active playback's target gain from the local player's
     * current position. The one-pole smoother inside {@link #applyGain}
     * makes the actual gain change gradual even when the target jumps.
     */
    public void updateSpatialGain() {
        // Skips the player lookup and the spatializer refresh when nothing is playing.
        if (activePlaybacks.isEmpty()) return;

        class_746 localPlayer = class_310.method_1551().field_1724;
        if (localPlayer == null) return;

        StreamAudioSpatializer.refresh(localPlayer);

        for (Map.Entry<Long, AudioPlayback> entry : activePlaybacks.entrySet()) {
            AudioPlayback pb       = entry.getValue();
            String        identity = streamToParticipant.get(entry.getKey());
            // StreamAudioSpatializer keys gains by "screen-" + participant identity.
            pb.targetGain = identity == null ? 0f
                    : StreamAudioSpatializer.gainFor("screen-" + identity);
        }
    }

    /** Per-sample linear gain applied to interleaved 16-bit LE PCM in-place.
     *  Smoothed by GAIN_SMOOTH per call so sudden target changes don't
     *  produce an envelope step. */
    private static void applyGain(AudioPlayback pb, byte[] pcm) {
        float target  = pb.targetGain;
        // One-pole step toward the target: starting at 0 with a target of 1, the gain goes 0.08,
        // then 0.1536, then about 0.221, reaching within one percent after roughly 55 frames.
        float current = pb.currentGain + (target - pb.currentGain) * GAIN_SMOOTH;
        pb.currentGain = current;

        // Near unity the PCM is left untouched, which also skips the loop on the common
        // full-volume path.
        if (current >= 0.999f) return;          // unity — short-circuit
        // Near silence the buffer is zeroed outright instead of scaled sample by sample.
        if (current <= 0.001f) {
            Arrays.fill(pcm, (byte) 0);
            return;
        }
        // The i + 1 bound skips a trailing odd byte, leaving it unscaled.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to stay unsigned and the high byte keeps its sign, so the
            // short cast rebuilds a signed little-endian sample, for example bytes 0x00, 0x80 give
            // -32768.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            int scaled = Math.round(sample * current);
            // Clamping keeps rounding from wrapping past the 16-bit range when the result is
            // written back as two bytes.
            if (scaled >  Short.MAX_VALUE) scaled =  Short.MAX_VALUE;
            if (scaled < Short.MIN_VALUE) scaled = Short.MIN_VALUE;
            pcm[i]     = (byte) scaled;
            pcm[i + 1] = (byte) (scaled >> 8);
        }
    }

    // -----------------------------------------------------------------
    // Room event listener
    // -----------------------------------------------------------------

    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasTrackSubscribed()) {
            RoomProto.TrackSubscribed sub = event.getTrackSubscribed();
            onTrackSubscribed(sub.getParticipantIdentity(), sub.getTrack());
        } else if (event.hasTrackUnsubscribed()) {
            RoomProto.TrackUnsubscribed unsub = event.getTrackUnsubscribed();
            onTrackUnsubscribed(unsub.getParticipantIdentity(), unsub.getTrackSid());
        } else if (event.hasTrackPublished()) {
            RoomProto.TrackPublished pub = event.getTrackPublished();
            TrackProto.TrackPublicationInfo info = pub.getPublication().getInfo();
            if (info.getKind() == TrackProto.TrackKind.KIND_AUDIO) {
                DorlaLixClient.LOGGER.info("Audio track published by {}: {} (sid={})",
                        pub.getParticipantIdentity(), info.getName(), info.getSid());
            }
        } else if (event.hasTrackUnpublished()) {
            RoomProto.TrackUnpublished unpub = event.getTrackUnpublished();
            DorlaLixClient.LOGGER.debug("Track unpublished by {}: sid={}",
                    unpub.getParticipantIdentity(), unpub.getPublicationSid());
        }
    }

    // -----------------------------------------------------------------
    // Diagnostics + teardown
    // -----------------------------------------------------------------

    public int getActiveLineCount() { return activePlaybacks.size(); }
    /**
     * Reads and resets in one atomic step, so no stall counted between the read and the reset is
     * lost.
     */
    public long drainStallCount()   { return audioStallCount.getAndSet(0); }

    public void cleanup() {
        for (AudioPlayback p : activePlaybacks.values()) {
            try {
                p.sink.close();
            } catch (Exception e) {
                DorlaLixClient.LOGGER.debug("Error closing audio sink: {}", e.getMessage());
            }
        }
        // Sinks are closed but the stream handles are not dropped here, and the handle registry
        // entries stay in place.
        activePlaybacks.clear();
        streamToParticipant.clear();
        sidToParticipant.clear();
    }
}
