package com.dorlalix.client.livekit;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.render.StreamTextureManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Top-level entry point for all LiveKit media operations in DorlaLix.
 *
 * <p>Usage:
 * <pre>
 *   // During init:
 *   DorlaLixMedia.ensureInitialized();
 *
 *   // Each client tick:
 *   DorlaLixMedia.tick();
 *
 *   // On shutdown:
 *   DorlaLixMedia.destroy();
 * </pre>
 */
public final class DorlaLixMedia {
    private static boolean initialized = false;

    // Core components
    private static FfiClient ffiClient;
    private static HandleRegistry handles;
    private static RoomEventDispatcher dispatcher;
    private static LiveKitClient liveKitClient;
    private static VideoStreamManager videoStreamManager;
    private static VideoPublisher videoPublisher;
    private static AudioPublisher audioPublisher;
    private static AudioStreamManager audioStreamManager;

    // Max single-tick duration since last check (peak telemetry)
    private static final AtomicLong maxTickMs = new AtomicLong();

    /** Session stats are requested every N ticks while connected. */
    private static final int STATS_SAMPLE_INTERVAL_TICKS = 100;
    private static int statsTickCounter;

    private DorlaLixMedia() {}

    /**
     * Ensure the LiveKit FFI layer is loaded and initialized.
     *
     * @return true if the media layer is ready to use, false otherwise
     */
    public static boolean ensureInitialized() {
        if (initialized) return true;
        return initialize();
    }

    /**
     * Initialize the full LiveKit media layer.
     *
     * @return true if initialization succeeded
     */
    private static synchronized boolean initialize() {
        // Re-checked under the class lock because ensureInitialized reads the flag without
        // locking. Two threads can both see false there, and the second one must not build a
        // second set of components.
        if (initialized) return true;

        // 1. Load and start FFI client
        if (!FfiClient.initialize()) {
            DorlaLixClient.LOGGER.warn("LiveKit FFI initialization failed");
            // Nothing has been assigned yet when this returns, so initialized stays false and a
            // later ensureInitialized call tries again.
            return false;
        }
        ffiClient = FfiClient.get();

        // 2. Initialize handle registry
        handles = new HandleRegistry();

        // 3. Create dispatcher and wire listeners
        dispatcher = new RoomEventDispatcher();
        // The publishers take liveKitClient and the stream managers are registered on the
        // dispatcher, so the client and dispatcher must exist first.
        liveKitClient = new LiveKitClient(ffiClient, handles, dispatcher);
        videoStreamManager = new VideoStreamManager(ffiClient, handles);
        videoPublisher = new VideoPublisher(ffiClient, handles, liveKitClient);
        audioPublisher = new AudioPublisher(ffiClient, handles, liveKitClient);
        audioStreamManager = new AudioStreamManager(ffiClient, handles);

        // Register event listeners
        dispatcher.addListener(videoStreamManager);
        dispatcher.addListener(audioStreamManager);
        dispatcher.addListener(new WebViewerCounter());

        // Set only after every component exists and the listeners are wired. Every public method
        // gates on this flag, so none of them can see a half-built layer.
        initialized = true;
        DorlaLixClient.LOGGER.info("DorlaLix media layer initialized (LiveKit FFI)");
        return true;
    }

    private static boolean devicesInitialized = false;

    /**
     * Initialize screen/webcam devices once, if capture is supported.
     * Safe to call multiple times.
     */
    public static void ensureDevicesInitialized() {
        if (devicesInitialized) return;
        // Returns quietly before initialize; the flag stays false so a later call can still set up
        // devices.
        if (videoPublisher == null) return;
        if (!CaptureFactory.isCaptureSupported()) return;
        videoPublisher.initializeDevices();
        // Set only after initializeDevices returns; if capture is unsupported, later calls keep
        // re-checking.
        devicesInitialized = true;
    }

    /** Returns true if initialize() has completed and the FFI client is ready. */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Per-tick processing. Polls LiveKit FFI events, pushes capture frames,
     * queues loopback previews and video frame flushes on the render thread,
     * and updates spatial audio gain.
     */
    public static void tick() {
        // Also guards against a tick that runs after destroy has nulled the references.
        if (!initialized || ffiClient == null) return;

        long tickStartNanos = System.nanoTime();

        try {
            // 1. Poll all FFI events (video frames, room events, async callbacks)
            for (livekit.proto.FfiProto.FfiEvent event : ffiClient.pollEvents()) {
                processEvent(event);
            }

            // 2. Push captured webcam and desktop audio frames to FFI
            if (DorlaLixClientState.isCameraOn()) {
                videoPublisher.pushWebcamFrame();
            }
            if (DorlaLixClientState.isScreenSharing()
                    && audioPublisher.isDesktopAudioEnabled()) {
                audioPublisher.pushAudioFrames();
            }

            // 3. Read loopback previews for render
            if (DorlaLixClientState.isScreenSharing()) {
                // The loopback frame is consumed here on every screen-sharing tick, even when the
                // player is null, so stale frames do not pile up.
                java.nio.ByteBuffer loopback = videoPublisher.consumeLoopbackFrame();
                if (loopback != null) {
                    int w = videoPublisher.getLoopbackWidth();
                    int h = videoPublisher.getLoopbackHeight();
                    // Loopback frames are keyed by the local player's UUID. If there is no player
                    // yet, the consumed frame is dropped rather than queued.
                    net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
                    if (player != null) {
                        String trackId = "screen-" + player.method_5667().toString();
                        // The upload is deferred to the render thread via a fenced task. The
                        // lambda captures this tick's buffer and dimensions, so later frames do
                        // not affect it.
                        RenderSystem.queueFencedTask(() ->
                                StreamTextureManager.uploadFrame(trackId, loopback, w, h)
                        );
                    }
                }
            }

            if (DorlaLixClientState.isCameraOn()) {
                java.nio.ByteBuffer camLoopback = videoPublisher.consumeWebcamLoopbackFrame();
                if (camLoopback != null) {
                    int w = videoPublisher.getWebcamLoopbackWidth();
                    int h = videoPublisher.getWebcamLoopbackHeight();
                    net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
                    if (player != null) {
                        String trackId = "camera-" + player.method_5667().toString();
                        RenderSystem.queueFencedTask(() ->
                                StreamTextureManager.uploadFrame(trackId, camLoopback, w, h)
                        );
                    }
                }
            }

            // 4. Flush buffered video frames to textures and update proximity audio gains
            RenderSystem.queueFencedTask(videoStreamManager::flushFrames);
            audioStreamManager.updateSpatialGain();

            // Session stats sampled on a fixed interval (not every tick).
            if (liveKitClient != null && liveKitClient.isConnected()) {
                // Counts only connected ticks. With an interval of 100, stats are requested on the
                // 100th consecutive connected tick, then every 100 after that.
                statsTickCounter++;
                if (statsTickCounter >= STATS_SAMPLE_INTERVAL_TICKS) {
                    statsTickCounter = 0;
                    liveKitClient.requestSessionStats();
                }
            } else {
                // Any disconnected tick restarts the count, so the first stats request after
                // reconnecting waits a full interval.
                statsTickCounter = 0;
            }
        } finally {
            // Elapsed nanoseconds are truncated to whole milliseconds, so a tick of 1,999,999 ns
            // records as 1 ms. This runs in finally, so a tick that throws partway still reports
            // its duration.
            long tickMs = (System.nanoTime() - tickStartNanos) / 1_000_000L;
            // Lock-free max update. The loop retries only while this tick beats the stored peak
            // and another thread changed the value between get and compareAndSet. It stops as soon
            // as tickMs is not larger, so the peak never moves down.
            long prev;
            do {
                prev = maxTickMs.get();
            } while (tickMs > prev && !maxTickMs.compareAndSet(prev, tickMs));
        }
    }

    /** Peak milliseconds spent in {@link #tick()} since last call, then resets the max. */
    public static long drainMaxTickMs() {
        // Read-and-reset happens in one atomic step, so a tick that finishes concurrently is
        // counted in either this window or the next, never lost. Returns 0 when no tick has run
        // since the last drain.
        return maxTickMs.getAndSet(0);
    }

    /** Get the FFI client. */
    public static FfiClient getFfiClient() {
        return ffiClient;
    }

    public static AudioStreamManager getAudioStreamManager() {
        return audioStreamManager;
    }

    /**
     * Poll events and queue a flush of buffered video frames on the render thread.
     */
    public static void pollAndFlushVideo() {
        if (!initialized || ffiClient == null) return;
        // Same polling and flush as tick, without capture, stats or timing.
        for (livekit.proto.FfiProto.FfiEvent event : ffiClient.pollEvents()) {
            processEvent(event);
        }
        // Flush buffered frames to textures on the render thread
        RenderSystem.queueFencedTask(videoStreamManager::flushFrames);
    }

    // ── Event processing ──

    private static void processEvent(livekit.proto.FfiProto.FfiEvent event) {
        // Each event is routed by its payload case, and only the first matching branch runs.
        // Events with no handled case are silently ignored.
        if (event.hasRoomEvent()) {
            dispatcher.dispatch(event.getRoomEvent());

        } else if (event.hasVideoStreamEvent()) {
            videoStreamManager.onVideoStreamEvent(event.getVideoStreamEvent());

        } else if (event.hasAudioStreamEvent()) {
            audioStreamManager.onAudioStreamEvent(event.getAudioStreamEvent());

        } else if (event.hasConnect()) {
            liveKitClient.handleConnectCallback(event.getConnect());

        } else if (event.hasPublishTrack()) {
            liveKitClient.handlePublishTrackCallback(event.getPublishTrack());

        } else if (event.hasGetSessionStats()) {
            liveKitClient.handleGetSessionStatsCallback(event.getGetSessionStats());

        } else if (event.hasPanic()) {
            // A panic is only logged. The layer stays marked initialized and polling continues.
            DorlaLixClient.LOGGER.error("LiveKit FFI PANIC: {}", event.getPanic().getMessage());
        }
    }

    // ── Public API for higher-level code ──

    /**
     * Connect to a LiveKit room.
     *
     * @param serverUrl  LiveKit server WebSocket URL
     * @param token      LiveKit join token
     */
    public static void connect(String serverUrl, String token) {
        if (!initialized) {
            DorlaLixClient.LOGGER.warn("Cannot connect — media layer not initialized");
            return;
        }

        liveKitClient.connect(serverUrl, token, new LiveKitClient.ConnectionCallback() {
            @Override
            public void onConnected(long roomHandle, long localParticipantHandle) {
                DorlaLixClient.LOGGER.info("LiveKit room connected — ready to publish/subscribe");

                // Auto-publish camera if it was turned on before we connected
                if (DorlaLixClientState.isCameraOn()) {
                    DorlaLixMedia.publishCamera();
                }
                // Auto-publish screen if user was sharing before connecting
                if (DorlaLixClientState.isScreenSharing()) {
                    DorlaLixMedia.publishScreen();
                }
            }

            @Override
            public void onError(String error) {
                DorlaLixClient.LOGGER.error("LiveKit connection failed: {}", error);
            }
        });
    }

    /** Disconnect from the LiveKit room and clean up all media resources. */
    public static void disconnect() {
        if (!initialized) return;

        // Local publishers are cleaned up before the room disconnect, so their tracks are torn
        // down while the room handle is still valid.
        videoPublisher.cleanup();
        audioPublisher.cleanup();
        videoStreamManager.cleanup();
        audioStreamManager.cleanup();

        if (liveKitClient != null) {
            liveKitClient.disconnect();
        }

        DorlaLixClient.LOGGER.info("DorlaLix media disconnected");
    }

    /** Publish the local camera/webcam feed. */
    public static com.dorlalix.client.capture.CaptureStartResult publishCamera() {
        if (!initialized) {
            return com.dorlalix.client.capture.CaptureStartResult.fail(
                    com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN,
                    "DorlaLixMedia not initialized");
        }
        // Camera is always published at 640x480.
        return videoPublisher.publishCamera(640, 480);
    }

    public static com.dorlalix.client.capture.PublisherState getWebcamState() {
        return initialized ? videoPublisher.getWebcamState() : com.dorlalix.client.capture.PublisherState.IDLE;
    }

    public static com.dorlalix.client.capture.CaptureFailureReason getWebcamFailureReason() {
        return initialized ? videoPublisher.getWebcamFailureReason() : null;
    }

    public static String getWebcamFailureDetails() {
        return initialized ? videoPublisher.getWebcamFailureDetails() : null;
    }

    public static boolean hasReceivedFrame(String trackId) {
        return initialized && videoStreamManager.hasReceivedFrame(trackId);
    }

    /** Stop publishing the camera track. */
    public static void unpublishCamera() {
        if (!initialized) return;
        videoPublisher.unpublishCamera();
    }

    /** Publish the local screen capture feed. Also starts desktop audio if enabled. False when it could not start. */
    public static boolean publishScreen() {
        if (!initialized) return false;

        // Use the selected monitor's dimensions, falling back to 1920x1080
        com.dorlalix.client.capture.MonitorInfo monitor = videoPublisher.getSelectedMonitor();
        int w = monitor != null ? monitor.width() : 1920;
        int h = monitor != null ? monitor.height() : 1080;

        boolean published = videoPublisher.publishScreen(w, h);

        // Desktop audio — only if it is enabled and the screen started
        if (published && audioPublisher.isDesktopAudioEnabled()) {
            startAudioCapture();
        }
        return published;
    }

    /** Stop publishing the screen track and audio. */
    public static void unpublishScreen() {
        if (!initialized) return;
        audioPublisher.unpublishDesktopAudio();
        videoPublisher.unpublishScreen();
    }

    // ── Audio capture control ──

    public static void startAudioCapture() {
        if (!initialized) return;
        com.dorlalix.client.capture.AudioCapture ac = audioPublisher.getAudioCapture();
        // Falls back to 48000 Hz stereo when there is no capture object yet.
        int sampleRate = ac != null ? ac.getSampleRate() : 48000;
        int channels = ac != null ? ac.getChannels() : 2;
        audioPublisher.publishDesktopAudio(sampleRate, channels);
    }

    public static void stopAudioCapture() {
        if (!initialized) return;
        audioPublisher.unpublishDesktopAudio();
    }

    public static boolean isDesktopAudioEnabled() {
        return audioPublisher != null && audioPublisher.isDesktopAudioEnabled();
    }

    public static void setDesktopAudioEnabled(boolean enabled) {
        if (audioPublisher == null) return;
        audioPublisher.setDesktopAudioEnabled(enabled);
        // If screen sharing is active, start/stop desktop audio immediately
        if (DorlaLixClientState.isScreenSharing()) {
            // Avoids starting a second capture when one is already running.
            if (enabled && !audioPublisher.isCapturing()) {
                startAudioCapture();
            } else if (!enabled) {
                stopAudioCapture();
            }
        }
    }

    public static com.dorlalix.client.capture.AudioCapture getAudioCapture() {
        return audioPublisher != null ? audioPublisher.getAudioCapture() : null;
    }

    /** Check if the LiveKit room is connected. */
    public static boolean isConnected() {
        return initialized && liveKitClient != null && liveKitClient.isConnected();
    }

    public static void startWebcamCapture() {
        // No separate capture start needed — publishCamera() handles everything
    }

    public static void stopWebcamCapture() {
        if (videoPublisher != null) videoPublisher.unpublishCamera();
    }

    // ── Screen selection ──

    public static void selectScreen(int index) {
        if (videoPublisher != null) videoPublisher.selectScreen(index);
    }

    public static int getScreenCount() {
        return videoPublisher != null ? videoPublisher.getScreenCount() : 0;
    }

    public static int getSelectedScreenIndex() {
        return videoPublisher != null ? videoPublisher.getSelectedScreenIndex() : 0;
    }

    public static String getScreenName(int index) {
        return videoPublisher != null ? videoPublisher.getScreenName(index) : "Unknown";
    }

    // ── Webcam selection ──

    public static void selectWebcam(int index) {
        if (videoPublisher != null) videoPublisher.selectWebcam(index);
    }

    public static int getWebcamCount() {
        return videoPublisher != null ? videoPublisher.getWebcamCount() : 0;
    }

    public static int getSelectedWebcamIndex() {
        return videoPublisher != null ? videoPublisher.getSelectedWebcamIndex() : 0;
    }

    public static String getWebcamName(int index) {
        return videoPublisher != null ? videoPublisher.getWebcamName(index) : "Unknown";
    }

    /** Subscribe/unsubscribe from a participant's tracks. */
    public static void setSubscription(String participantId, boolean subscribe) {
        // participantId is not resolved to a track handle; handle 0 is passed
        if (liveKitClient != null) {
            liveKitClient.setSubscribed(0L, subscribe);
        }
    }

    /** Destroy the entire media layer. */
    public static void destroy() {
        if (!initialized) return;

        // Order matters here. Media is disconnected first, then listeners are detached, then FFI
        // is disposed, and only then are references nulled. Nulling first would make the calls
        // above throw.
        disconnect();
        dispatcher.clearListeners();
        FfiClient.dispose();

        // Null out all static refs so we can re-initialize
        ffiClient = null;
        handles = null;
        dispatcher = null;
        liveKitClient = null;
        videoStreamManager = null;
        videoPublisher = null;
        audioPublisher = null;
        audioStreamManager = null;
        initialized = false;
        // Devices are reset too, so they are re-initialized after the next initialize.
        devicesInitialized = false;
        DorlaLixClient.LOGGER.info("DorlaLix media layer destroyed");
    }
}
