/*
 * Captures desktop audio and streams it as a published track. publishDesktopAudio starts the
 * capture, asks the native side through FfiClient for an audio source and then a track built on
 * it, and hands the track to LiveKitClient for publishing. Each native handle is registered in the
 * shared HandleRegistry under a fixed "desktop-audio-*" key, so the retry path and
 * unpublishDesktopAudio can find and drop it. pushAudioFrames must be called repeatedly after a
 * successful publishDesktopAudio; it does nothing while the source handle is 0. Each call first
 * pads silence if the pushed sample count has fallen behind the wall clock, then converts the
 * captured float32 PCM to int16 and submits it. unpublishDesktopAudio stops everything and resets
 * the pacing counters so the next publish starts from zero.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.AudioCapture;
import com.dorlalix.client.capture.CaptureFactory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.TrackProto;

public final class AudioPublisher {
    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    private AudioCapture audioCapture;
    /**
     * Zero means no native source exists. pushAudioFrames returns early while it is zero, and
     * every failure or teardown path resets it to zero.
     */
    private long audioSourceHandle = 0;
    /**
     * Set only in the publish callback and cleared in unpublishDesktopAudio. Null means
     * unpublishDesktopAudio has no track to unpublish.
     */
    private volatile String desktopAudioSid;
    private boolean desktopAudioEnabled = true;
    /**
     * Counts successful real-audio pushes; used only to limit how often progress is logged.
     */
    private int audioPushCount = 0;
    private ByteBuffer int16Buffer; // reusable direct buffer for float32→int16 conversion
    /**
     * Tracked separately from the buffer so that a new direct buffer is allocated only when a
     * chunk needs more room than the current one holds.
     */
    private int int16BufferCapacity = 0;
    // Audio pacing: wall-clock start and samples pushed, used to pad with
    // silence when the capture falls behind the source's sample rate.
    private long sourceCreateNanos = 0;
    /**
     * Counted per channel (frames), and includes both real pushes and silence pads, so it can be
     * compared directly with elapsed time multiplied by the sample rate.
     */
    private long totalSamplesPushed = 0;
    private int sourceSampleRate = 0;
    private int sourceChannels = 0;
    private int silencePadCount = 0;
    /**
     * Never written after allocation, and allocateDirect zero-fills new buffers, so its contents
     * stay digital silence.
     */
    private ByteBuffer silenceBuffer;
    private int silenceBufferCapacity = 0;

    public AudioPublisher(FfiClient ffiClient, HandleRegistry handles, LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
    }

    /**
     * Has three outcomes: return at once if capture is already running and published; republish
     * the existing track if capture runs without a publication; otherwise build capture, source
     * and track from scratch.
     */
    public void publishDesktopAudio(int sampleRate, int channels) {
        if (!CaptureFactory.isCaptureSupported()) return;
        // Already capturing and published: nothing to do.
        if (audioCapture != null && audioCapture.isRunning()
                && handles.get("desktop-audio-publication") != 0) return;
        if (audioCapture != null && audioCapture.isRunning()) {
            // Capture is running but not published. Re-attempt publish with
            // the tracked audio-track handle.
            long existingTrack = handles.get("desktop-audio-track");
            // The track handle comes from an earlier full run of this method. Without it there is
            // nothing to republish, so the method gives up rather than starting a second capture.
            if (existingTrack != 0) {
                DorlaLixClient.LOGGER.info("publishDesktopAudio retry: capture already running, re-publishing existing track");
                liveKitClient.publishTrack(existingTrack, TrackProto.TrackSource.SOURCE_SCREENSHARE_AUDIO,
                    (pubHandle, sid) -> {
                        handles.register("desktop-audio-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
                        desktopAudioSid = sid;
                        DorlaLixClient.LOGGER.info("Desktop audio track published (sid={})", sid);
                    });
            } else {
                DorlaLixClient.LOGGER.warn("publishDesktopAudio retry skipped: capture running but no audio-track handle");
            }
            return;
        }
        // Any failure from here on stops the capture and sets it back to null, so the next call
        // goes down this fresh-start path again.
        audioCapture = CaptureFactory.createAudioCapture();
        long t1 = System.nanoTime();
        audioCapture.start();
        if (!audioCapture.isRunning()) {
            // Audio capture failed to start. Stream continues video-only
            // instead of throwing.
            DorlaLixClient.LOGGER.warn("Desktop audio disabled — capture failed to start; screen video continues without audio");
            audioCapture = null;
            return;
        }
        // Wait for the first audio chunk to appear (up to 250 ms). The loop
        // exits immediately once we have frames.
        long warmupStart = System.nanoTime();
        boolean gotFirstFrames = false;
        int warmupAttempts = 0;
        // Polls every 5 ms for up to 250 ms. The chunk that ends the wait is drained and not
        // pushed, and timing out only shows up as gotFirstFrames=false in the log; setup carries
        // on either way.
        while (System.nanoTime() - warmupStart < 250_000_000L) {
            byte[] chunk = audioCapture.drainPcmBuffer();
            if (chunk != null && chunk.length > 0) {
                gotFirstFrames = true;
                break;
            }
            warmupAttempts++;
            // Restores the interrupt flag and leaves the wait early instead of swallowing the
            // interrupt.
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        long warmupMs = (System.nanoTime() - warmupStart) / 1_000_000L;
        long startElapsed = (System.nanoTime() - t1) / 1_000_000L;
        DorlaLixClient.LOGGER.info(
            "Audio capture warmed: first chunk after {}ms (start→ready {}ms, attempts={}, gotFirstFrames={})",
            warmupMs, startElapsed, warmupAttempts, gotFirstFrames);

        // Read actual format from capture, falling back to the requested values
        int actualRate = audioCapture.getSampleRate();
        int actualCh = audioCapture.getChannels();
        // A capture that reports a zero or negative rate or channel count falls back to the
        // caller's requested values, so the source is never created with a non-positive format.
        if (actualRate <= 0) actualRate = sampleRate;
        if (actualCh <= 0) actualCh = channels;

        // Create audio source with the capture's format
        long t5 = System.nanoTime();
        AudioFrameProto.NewAudioSourceRequest sourceReq = AudioFrameProto.NewAudioSourceRequest.newBuilder()
            .setType(AudioFrameProto.AudioSourceType.AUDIO_SOURCE_NATIVE)
            .setSampleRate(actualRate)
            .setNumChannels(actualCh)
            .build();
        FfiProto.FfiRequest req = FfiProto.FfiRequest.newBuilder().setNewAudioSource(sourceReq).build();
        FfiProto.FfiResponse resp = ffiClient.request(req);

        if (!resp.hasNewAudioSource()) {
            DorlaLixClient.LOGGER.error("Failed to create audio source");
            audioCapture.stop();
            audioCapture = null;
            return;
        }

        // Registered at once so that the track-failure branch and unpublishDesktopAudio can drop
        // it by key.
        audioSourceHandle = resp.getNewAudioSource().getSource().getHandle().getId();
        handles.register("desktop-audio-source", audioSourceHandle,
            HandleRegistry.HandleType.AUDIO_SOURCE);

        TrackProto.CreateAudioTrackRequest trackReq = TrackProto.CreateAudioTrackRequest.newBuilder()
            .setName("desktop_audio")
            .setSourceHandle(audioSourceHandle)
            .build();
        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder().setCreateAudioTrack(trackReq).build();
        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);

        if (!trackResponse.hasCreateAudioTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create audio track");
            // Drops the source created just above so a failed track leaves no native source
            // behind.
            handles.removeAndDrop("desktop-audio-source");
            audioSourceHandle = 0;
            audioCapture.stop();
            audioCapture = null;
            return;
        }

        long audioTrackHandle = trackResponse.getCreateAudioTrack().getTrack().getHandle().getId();
        handles.register("desktop-audio-track", audioTrackHandle, HandleRegistry.HandleType.TRACK);

        // The publication handle and sid are recorded only when the callback runs. Until then, the
        // first check in this method sees no publication.
        liveKitClient.publishTrack(audioTrackHandle,
            TrackProto.TrackSource.SOURCE_SCREENSHARE_AUDIO,
            (pubHandle, sid) -> {
                handles.register("desktop-audio-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
                desktopAudioSid = sid;
                DorlaLixClient.LOGGER.info("Desktop audio track published (sid={})", sid);
            });

        long publishCallElapsed = (System.nanoTime() - t5) / 1_000_000L;
        audioPushCount = 0;
        // Pacing state: track wall-clock start + samples pushed so we can
        // compare expected vs actual each push cycle and inject silence to
        // bridge a gap.
        sourceCreateNanos = t5;
        sourceSampleRate = actualRate;
        sourceChannels = actualCh;
        totalSamplesPushed = 0;
        silencePadCount = 0;
        DorlaLixClient.LOGGER.info("Desktop audio capture started ({}Hz, {}ch) — source→publish call {}ms",
            actualRate, actualCh, publishCallElapsed);
    }

    public void unpublishDesktopAudio() {
        // Stopping the capture first means no new PCM is drained, and the nulled capture makes
        // pushAudioFrames return early.
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (desktopAudioSid != null) {
            liveKitClient.unpublishTrack(desktopAudioSid);
            desktopAudioSid = null;
        }
        handles.removeAndDrop("desktop-audio-publication");
        handles.removeAndDrop("desktop-audio-track");
        handles.removeAndDrop("desktop-audio-source");
        audioSourceHandle = 0;
        audioPushCount = 0;
        // A zero start time disables the silence-padding branch in pushAudioFrames until the next
        // publish sets it again.
        sourceCreateNanos = 0;
        totalSamplesPushed = 0;
        silencePadCount = 0;
        DorlaLixClient.LOGGER.info("Desktop audio stopped");
    }

    public void pushAudioFrames() {
        // The padding check comes before the drain so the gap is filled with silence before this
        // call's real audio is sent.
        if (audioCapture == null || !audioCapture.isRunning() || audioSourceHandle == 0) return;

        // Pad-to-deadline: compare the samples we should have pushed by now
        // per wall-clock with the samples actually pushed. If behind by more
        // than 10ms, inject silence to fill the gap.
        if (sourceSampleRate > 0 && sourceCreateNanos > 0) {
            long nowNanos = System.nanoTime();
            long elapsed = nowNanos - sourceCreateNanos;
            // Integer division, computed in long. At 48000 Hz after 1.5 s, expected is 72000. If
            // 70000 have been pushed, the deficit is 2000, above the 480-sample (10 ms) threshold,
            // so 2000 frames of silence are padded.
            long expectedSamplesTotal = elapsed * sourceSampleRate / 1_000_000_000L;
            long sampleDeficit = expectedSamplesTotal - totalSamplesPushed;
            if (sampleDeficit > (sourceSampleRate / 100)) {
                int padFrames = (int) sampleDeficit;
                pushSilenceSamples(padFrames);
            }
        }

        byte[] pcmFloat32 = audioCapture.drainPcmBuffer();
        if (pcmFloat32 == null || pcmFloat32.length == 0) return;

        // Uses the capture's current format, not the sourceSampleRate/sourceChannels recorded when
        // the source was created.
        int sampleRate = audioCapture.getSampleRate();
        int channels = audioCapture.getChannels();

        // STEP 1: Convert float32 → int16
        int numFloatSamples = pcmFloat32.length / 4;
        int int16Size = numFloatSamples * 2;
        if (int16Buffer == null || int16BufferCapacity < int16Size) {
            int16Buffer = ByteBuffer.allocateDirect(int16Size);
            int16Buffer.order(ByteOrder.LITTLE_ENDIAN);
            int16BufferCapacity = int16Size;
        }
        int16Buffer.clear();
        ByteBuffer floatBuf = ByteBuffer.wrap(pcmFloat32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < numFloatSamples; i++) {
            float f = floatBuf.getFloat();
            // Clamping keeps the scaled value within short range. 1.0 maps to 32767 and -1.0 to
            // -32767, and the cast truncates toward zero.
            f = Math.max(-1.0f, Math.min(1.0f, f));
            short s = (short)(f * 32767.0f);
            int16Buffer.putShort(s);
        }
        // Sets the limit to the bytes written. The native side receives only the start pointer and
        // the sample counts, not this limit.
        int16Buffer.flip();

        // STEP 2: Push to libwebrtc
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(int16Buffer));
        // Integer division, so a trailing partial frame is not counted.
        int samplesPerChannel = numFloatSamples / channels;
        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
            .setDataPtr(dataPtr)
            .setNumChannels(channels)
            .setSampleRate(sampleRate)
            .setSamplesPerChannel(samplesPerChannel)
            .build();

        AudioFrameProto.CaptureAudioFrameRequest captureReq = AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
            .setSourceHandle(audioSourceHandle)
            .setBuffer(bufferInfo)
            .build();
        FfiProto.FfiRequest req = FfiProto.FfiRequest.newBuilder().setCaptureAudioFrame(captureReq).build();
        try {
            ffiClient.request(req);
            // The totals advance only when the request returns without throwing. A failed push
            // therefore widens the deficit, and the next call pads it with silence.
            totalSamplesPushed += samplesPerChannel;
            audioPushCount++;
            // Logs on pushes 1, 101, 201 and so on.
            if (audioPushCount % 100 == 1) {
                DorlaLixClient.LOGGER.info("Audio: {} chunks pushed ({}KB)",
                    audioPushCount, pcmFloat32.length / 1024);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Audio frame capture failed: {}", e.getMessage());
        }
    }

    /**
     * Injects zero-valued audio samples to bridge wall-clock gaps when the
     * audio capture thread under-produces relative to the source's sample rate.
     */
    private void pushSilenceSamples(int numSamplesPerChannel) {
        if (numSamplesPerChannel <= 0 || sourceChannels <= 0) return;
        // Interleaved layout needs one zero sample per channel for each frame, 2 bytes each.
        int totalSamples = numSamplesPerChannel * sourceChannels;
        int bufSize = totalSamples * 2;
        if (silenceBuffer == null || silenceBufferCapacity < bufSize) {
            silenceBuffer = ByteBuffer.allocateDirect(bufSize);
            silenceBuffer.order(ByteOrder.LITTLE_ENDIAN);
            silenceBufferCapacity = bufSize;
        }
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(silenceBuffer));
        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
            .setDataPtr(dataPtr)
            .setNumChannels(sourceChannels)
            .setSampleRate(sourceSampleRate)
            .setSamplesPerChannel(numSamplesPerChannel)
            .build();
        AudioFrameProto.CaptureAudioFrameRequest captureReq = AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
            .setSourceHandle(audioSourceHandle)
            .setBuffer(bufferInfo)
            .build();
        FfiProto.FfiRequest req = FfiProto.FfiRequest.newBuilder().setCaptureAudioFrame(captureReq).build();
        try {
            ffiClient.request(req);
            totalSamplesPushed += numSamplesPerChannel;
            silencePadCount++;
            // Logs the first pad and then every tenth. For 2000 frames at 48000 Hz, padMs is
            // 2000*1000/48000 = 41.
            if (silencePadCount == 1 || silencePadCount % 10 == 0) {
                long padMs = numSamplesPerChannel * 1000L / sourceSampleRate;
                DorlaLixClient.LOGGER.info("Audio: padded {} samples ({}ms) of silence to align with wall-clock — total pads: {}",
                    numSamplesPerChannel, padMs, silencePadCount);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Silence pad failed: {}", e.getMessage());
        }
    }

    public boolean isDesktopAudioEnabled() {
        return desktopAudioEnabled;
    }

    public void setDesktopAudioEnabled(boolean enabled) {
        this.desktopAudioEnabled = enabled;
    }

    public AudioCapture getAudioCapture() {
        return audioCapture;
    }

    /**
     * True whenever the capture runs, whether or not the publish callback has fired yet.
     */
    public boolean isCapturing() {
        return audioCapture != null && audioCapture.isRunning();
    }

    public void cleanup() {
        unpublishDesktopAudio();
    }
}
