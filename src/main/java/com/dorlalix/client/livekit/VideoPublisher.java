package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.MonitorInfo;
import com.dorlalix.client.capture.PublisherState;
import com.dorlalix.client.capture.ScreenCapture;
import com.dorlalix.client.capture.WebcamCapture;
import com.dorlalix.client.capture.WebcamDevice;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import livekit.proto.FfiProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * Handles screen and webcam capture and publishing via LiveKit.
 * <ul>
 *   <li>{@link #publishScreen} / {@link #unpublishScreen} — real screen capture</li>
 *   <li>{@link #publishCamera} / {@link #unpublishCamera} — real webcam capture</li>
 *   <li>{@link #selectScreen} / {@link #selectWebcam} — device selection</li>
 *   <li>{@link #getSelectedMonitor()} — monitor geometry for coordinate mapping</li>
 * </ul>
 */
public final class VideoPublisher {

    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    // ── Screen capture state ──
    private static final int MAX_CAPTURE_WIDTH = 1920;
    private static final int MAX_CAPTURE_HEIGHT = 1080;
    private static final int CAPTURE_INTERVAL_MS = 33; // ~30 fps
    private MonitorInfo[] monitors;
    private int selectedScreenIndex = 0;
    private java.util.concurrent.ScheduledExecutorService screenCaptureExecutor;
    private final AtomicBoolean screenCapturing = new AtomicBoolean(false);
    private long previousFrameHash = 0;
    private int duplicateFrameCount = 0;
    private static final int MAX_DUPLICATE_FRAMES_BEFORE_FORCE_PUSH = 30;
    /** Last time we re-enumerated monitors mid-stream (nanos). Throttles the
     *  call to once every 2s. */
    private long lastMonitorEnumNanos = 0;
    private static final long MONITOR_ENUM_INTERVAL_NS = 2_000_000_000L;
    private int screenFrameCount;
    private long screenSourceHandle;
    private volatile String screenSid;
    private ScreenCapture screenCapture;

    // ── Webcam state ──
    private WebcamDevice[] webcamDevices;
    private int selectedWebcamIndex = 0;
    private WebcamCapture webcamCapture;
    private long lastWebcamFrameCounter = -1;
    private int webcamFrameCount;
    private long webcamSourceHandle;

    // Egress — measured fps actually pushed through captureVideoFrame,
    // logged every EGRESS_LOG_INTERVAL_NANOS.
    private static final long EGRESS_LOG_INTERVAL_NANOS = 5_000_000_000L;
    private long lastScreenEgressNanos;
    private int lastScreenEgressCount;
    private int screenDedupSkips;
    private int lastScreenEgressSkips;
    private int lastScreenEgressRestarts;
    private long lastWebcamEgressNanos;
    private int lastWebcamEgressCount;
    private volatile String webcamSid;

    // ── Structured webcam publish state (idempotency + cleanup) ──────
    // Opening a device can fail for any of the reasons in
    // CaptureFailureReason, so the publisher tracks an explicit state
    // machine rather than a single boolean. Reentrant call protection,
    // idempotent stop and cleanup-on-failure all hang off this state.
    private volatile PublisherState webcamState = PublisherState.IDLE;
    private volatile CaptureFailureReason webcamFailureReason;
    private volatile String webcamFailureDetails;

    // Mid-stream stall detection: if the capture's frame counter doesn't
    // move for WEBCAM_STALL_TIMEOUT_NANOS while we're ACTIVE, the source is
    // treated as gone and the publisher tears down. lastFrameAdvanceNanos is
    // reset at ACTIVE-entry and on every new frame.
    private static final long WEBCAM_STALL_TIMEOUT_NANOS = 3_000_000_000L;
    private volatile long lastFrameAdvanceNanos;

    // ── Reusable buffer for format conversion (avoids per-frame allocation) ──
    private ByteBuffer screenRgbaBuffer;
    private int screenRgbaBufferCapacity = 0;
    private ByteBuffer screenDownscaledBuffer;
    private int screenDownscaledBufferCapacity = 0;
    private ByteBuffer webcamRgbaBuffer;
    private int webcamRgbaBufferCapacity = 0;

    // Loopback self-preview of the screen, consumed on the render thread.
    private volatile ByteBuffer loopbackFrame;
    private volatile int loopbackWidth;
    private volatile int loopbackHeight;

    // Webcam loopback preview — updated by pushWebcamFrame() for the
    // local camera thumbnail. Separate from screen loopback so the thumbnail
    // and stream window can show different feeds.
    private volatile ByteBuffer webcamLoopbackFrame;
    private volatile int webcamLoopbackWidth;
    private volatile int webcamLoopbackHeight;

    public VideoPublisher(FfiClient ffiClient, HandleRegistry handles, LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
    }

    // ==================== DEVICE INITIALIZATION ====================

    /** Initialize capture devices — enumerate monitors and webcams. */
    public void initializeDevices() {
        // Empty arrays, not null, so the counts and names report zero devices instead of throwing.
        if (!CaptureFactory.isCaptureSupported()) {
            DorlaLixClient.LOGGER.info("Capture not supported on this platform yet — devices unavailable");
            this.monitors = new MonitorInfo[0];
            this.webcamDevices = new WebcamDevice[0];
            return;
        }
        try {
            if (screenCapture == null) {
                screenCapture = CaptureFactory.createScreenCapture();
            }
            this.monitors = screenCapture.enumerateMonitors();
            for (MonitorInfo m : monitors) {
                DorlaLixClient.LOGGER.info("Monitor {}: {} ({}x{} at {},{})",
                        m.index(), m.name(), m.width(), m.height(), m.x(), m.y());
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Failed to enumerate monitors", e);
            this.monitors = new MonitorInfo[0];
        }
        try {
            // A throwaway instance used only for enumeration. publishCamera creates its own
            // capture.
            WebcamCapture enumProbe = CaptureFactory.createWebcamCapture();
            this.webcamDevices = enumProbe.enumerateDevices();
            for (WebcamDevice d : webcamDevices) {
                DorlaLixClient.LOGGER.info("Webcam {}: {} ({})", d.index(), d.name(), d.version());
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Failed to enumerate webcam devices", e);
            this.webcamDevices = new WebcamDevice[0];
        }
    }

    // ==================== SCREEN CAPTURE ====================

    /** @return whether the screen share is published or being published; false when it could not start */
    public boolean publishScreen(int width, int height) {
        // Idempotent + retry-safe. Treat "capture running but no publication
        // registered" as a retry signal: just re-publish the existing track handle.
        if (screenCapturing.get() && handles.get("screen-publication") != 0L) return true;
        // Capture is running but no publication is registered. Re-publish the existing track
        // handle instead of building a second source, track and scheduler. Without a track handle
        // there is nothing to publish, so this only logs.
        if (screenCapturing.get()) {
            long existingTrack = handles.get("screen-video-track");
            if (existingTrack != 0) {
                DorlaLixClient.LOGGER.info("publishScreen retry: capture already running, re-publishing existing track");
                liveKitClient.publishTrack(existingTrack, TrackProto.TrackSource.SOURCE_SCREENSHARE, (pubHandle, sid) -> {
                    handles.register("screen-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
                    screenSid = sid;
                    DorlaLixClient.LOGGER.info("Screen share track published (sid={})", sid);
                });
            } else {
                DorlaLixClient.LOGGER.warn("publishScreen retry skipped: capture running but no video-track handle");
            }
            return existingTrack != 0;
        }

        if (screenCapture == null) {
            try {
                screenCapture = CaptureFactory.createScreenCapture();
            } catch (RuntimeException e) {
                DorlaLixClient.LOGGER.error("Screen capture unavailable: {}", e.getMessage());
                return false;
            }
        }

        // macOS: prime the capture with one warmup frame so the discovered
        // monitor's geometry becomes available. The discovered dimensions are
        // written back into our cached monitors and used for the FFI video
        // source. The wait is bounded to 3s; on timeout or error the
        // placeholder dimensions are kept.
        if (CaptureFactory.getPlatform() == CaptureFactory.Platform.MACOS) {
            // Effectively-final copies for the lambda (the discovered branch
            // still mutates `width` / `height` after the future returns).
            final int initialW = width;
            final int initialH = height;
            java.util.concurrent.CompletableFuture<MonitorInfo> probe =
                    java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                        try {
                            screenCapture.captureRegion(0, 0, initialW, initialH);
                            return screenCapture.getDiscoveredMonitor();
                        } catch (Throwable t) {
                            DorlaLixClient.LOGGER.warn(
                                    "Screen warmup capture failed: {}", t.getMessage());
                            return null;
                        }
                    });
            try {
                // The wait is capped at 3 seconds. A timeout only stops this wait: the supplyAsync
                // task keeps running on the common pool, and the placeholder dimensions are used.
                MonitorInfo discovered = probe.get(3, TimeUnit.SECONDS);
                if (discovered != null && discovered.width() > 0 && discovered.height() > 0) {
                    // The discovered geometry replaces the cached entry only when the selected
                    // index is valid, so later captureRegion calls use the real bounds.
                    if (monitors != null && selectedScreenIndex >= 0
                            && selectedScreenIndex < monitors.length) {
                        monitors[selectedScreenIndex] = discovered;
                    }
                    if (discovered.width() != width || discovered.height() != height) {
                        DorlaLixClient.LOGGER.info(
                                "Screen dims discovered: {}x{} (placeholder was {}x{})",
                                discovered.width(), discovered.height(), width, height);
                        width = discovered.width();
                        height = discovered.height();
                    }
                }
            } catch (java.util.concurrent.TimeoutException te) {
                DorlaLixClient.LOGGER.warn("Screen warmup timed out — using placeholder {}x{}",
                        width, height);
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("Screen warmup error — using placeholder {}x{}: {}",
                        width, height, e.getMessage());
            }
        }

        // Create LiveKit video source, clamped to max resolution.
        VideoFrameProto.NewVideoSourceRequest sourceReq = VideoFrameProto.NewVideoSourceRequest.newBuilder()
                .setType(VideoFrameProto.VideoSourceType.VIDEO_SOURCE_NATIVE)
                .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder()
                        .setWidth(Math.min(width, MAX_CAPTURE_WIDTH))
                        .setHeight(Math.min(height, MAX_CAPTURE_HEIGHT))
                        .build())
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoSource(sourceReq)
                .build();

        FfiProto.FfiResponse response = ffiClient.request(request);
        // An early return here leaves screenCapturing false and registers no handles. A later call
        // starts over from scratch.
        if (!response.hasNewVideoSource()) {
            DorlaLixClient.LOGGER.error("Failed to create screen video source");
            return false;
        }

        screenSourceHandle = response.getNewVideoSource().getSource().getHandle().getId();
        handles.register("screen-video-source", screenSourceHandle, HandleRegistry.HandleType.VIDEO_SOURCE);

        TrackProto.CreateVideoTrackRequest trackReq = TrackProto.CreateVideoTrackRequest.newBuilder()
                .setName("screen_share")
                .setSourceHandle(screenSourceHandle)
                .build();

        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateVideoTrack(trackReq)
                .build();

        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);
        if (!trackResponse.hasCreateVideoTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create screen video track");
            handles.removeAndDrop("screen-video-source");
            screenSourceHandle = 0;
            return false;
        }

        long trackHandle = trackResponse.getCreateVideoTrack().getTrack().getHandle().getId();
        handles.register("screen-video-track", trackHandle, HandleRegistry.HandleType.TRACK);

        // The publication handle and sid arrive asynchronously. Until the callback runs, screenSid
        // is null, and the first guard in publishScreen treats the share as not fully published.
        liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_SCREENSHARE, (pubHandle, sid) -> {
            handles.register("screen-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
            screenSid = sid;
            DorlaLixClient.LOGGER.info("Screen share track published (sid={})", sid);
            com.dorlalix.client.SessionTracker.onStreamStart();
        });

        // Single-thread daemon scheduler with a fixed 33ms period.
        screenCaptureExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DorlaLix-ScreenCapture");
            t.setDaemon(true);
            return t;
        });
        // The flag and the counters are set before scheduling, so the first run, which has a zero
        // delay, sees a clean dedup and enumeration state.
        screenCapturing.set(true);
        screenFrameCount = 0;
        previousFrameHash = 0;
        duplicateFrameCount = 0;
        // Reset the mid-stream monitor-enum throttle.
        lastMonitorEnumNanos = 0;
        com.dorlalix.client.capture.WindowsCaptureWindowExclusion.enable();
        // scheduleAtFixedRate never overlaps runs on one thread. A slow frame delays the next run
        // instead of running beside it. An exception that escaped would cancel the schedule, which
        // is why captureAndPushScreenFrame catches Throwable.
        screenCaptureExecutor.scheduleAtFixedRate(
                this::captureAndPushScreenFrame,
                0, CAPTURE_INTERVAL_MS, TimeUnit.MILLISECONDS
        );

        DorlaLixClient.LOGGER.info("Screen capture started ({}x{} @ ~{}fps, monitor {})",
                width, height, (int)(1000.0 / CAPTURE_INTERVAL_MS), selectedScreenIndex);
        return true;
    }

    public void unpublishScreen() {
        // Cleared first so cleanup() and the retry path see the share as stopped while teardown
        // runs.
        screenCapturing.set(false);
        com.dorlalix.client.capture.WindowsCaptureWindowExclusion.disable();

        if (screenCaptureExecutor != null) {
            // shutdownNow interrupts an in-flight capture, and the wait lets it finish before the
            // capture is closed and the source dropped below.
            screenCaptureExecutor.shutdownNow();
            try {
                screenCaptureExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            screenCaptureExecutor = null;
        }
        if (screenCapture != null) {
            screenCapture.close();
            screenCapture = null;
        }

        if (screenSid != null) {
            liveKitClient.unpublishTrack(screenSid);
            screenSid = null;
        }

        // Dropped from the publication down to the source, the reverse of the order they were
        // created in.
        handles.removeAndDrop("screen-publication");
        handles.removeAndDrop("screen-video-track");
        handles.removeAndDrop("screen-video-source");
        screenSourceHandle = 0;
        screenFrameCount = 0;
        previousFrameHash = 0;
        duplicateFrameCount = 0;
        lastMonitorEnumNanos = 0;
        // The next share's first pushed frame sets a new egress baseline.
        lastScreenEgressNanos = 0;
        loopbackFrame = null;
        DorlaLixClient.LOGGER.info("Screen share stopped");
        com.dorlalix.client.SessionTracker.onStreamEnd();
    }

    /** Returns the most recent screen loopback frame (a fresh RGBA copy),
     *  or null if none pending. */
    public ByteBuffer consumeLoopbackFrame() {
        // Hand-off semantics: each frame is returned at most once. The render thread gets null
        // until the capture thread stores a new frame.
        ByteBuffer frame = loopbackFrame;
        loopbackFrame = null;
        return frame;
    }

    public int getLoopbackWidth() { return loopbackWidth; }
    public int getLoopbackHeight() { return loopbackHeight; }

    /** Returns the most recent webcam preview frame (a fresh RGBA copy)
     *  pushed by {@link #pushWebcamFrame}, or null if none pending. */
    public ByteBuffer consumeWebcamLoopbackFrame() {
        ByteBuffer frame = webcamLoopbackFrame;
        webcamLoopbackFrame = null;
        return frame;
    }

    public int getWebcamLoopbackWidth() { return webcamLoopbackWidth; }
    public int getWebcamLoopbackHeight() { return webcamLoopbackHeight; }

    /** Capture one frame of the selected monitor, dedup, and push to LiveKit. */
    private void captureAndPushScreenFrame() {
        if (monitors == null || monitors.length == 0) return;
        // unpublishScreen zeroes this handle. A run already scheduled then returns before pushing
        // to a source that has been dropped.
        if (screenSourceHandle == 0) return; // race against unpublishScreen

        // Periodically re-enumerate monitors (~every 2s) so a mid-stream
        // resolution or layout change refreshes the cached bounds.
        long nowNanos = System.nanoTime();
        // Enumeration runs on the capture thread at most once every 2 seconds, so a layout change
        // costs one extra call, not one per frame.
        if (nowNanos - lastMonitorEnumNanos > MONITOR_ENUM_INTERVAL_NS && screenCapture != null) {
            lastMonitorEnumNanos = nowNanos;
            try {
                MonitorInfo[] fresh = screenCapture.enumerateMonitors();
                if (!monitorsEquivalent(monitors, fresh)) {
                    DorlaLixClient.LOGGER.info("Monitor configuration changed mid-stream — refreshing cache");
                    this.monitors = fresh;
                    // When monitors are removed, an index past the end falls back to monitor 0
                    // rather than throwing on the next lookup.
                    if (selectedScreenIndex >= monitors.length) selectedScreenIndex = 0;
                }
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("Monitor re-enumeration failed: {}", t.getMessage());
            }
        }

        try {
            MonitorInfo monitor = monitors[selectedScreenIndex];
            int srcW = monitor.width();
            int srcH = monitor.height();

            if (screenCapture == null) {
                screenCapture = CaptureFactory.createScreenCapture();
            }
            // getPixelFormat() is read after captureRegion has run so it
            // reflects the live format.
            byte[] pixels = screenCapture.captureRegion(monitor.x(), monitor.y(), srcW, srcH);
            // A null capture skips this tick without touching dedup or egress counters.
            if (pixels == null) return;

            // Static-frame dedup: hash a subset of bytes to detect when the screen
            // hasn't changed, and skip the conversion + LiveKit push for
            // duplicate frames.
            long hash = sampleHash(pixels);
            // An identical sample hash counts as a duplicate. After 30 duplicates in a row, which
            // is about 1 second at 33 ms, one frame is pushed anyway so the track keeps receiving
            // frames while the screen is static.
            if (hash == previousFrameHash) {
                duplicateFrameCount++;
                // Force a push after a long run of duplicates.
                if (duplicateFrameCount < MAX_DUPLICATE_FRAMES_BEFORE_FORCE_PUSH) {
                    screenDedupSkips++;
                    return;
                }
                // The forced push resets the run. previousFrameHash stays the same, so the next
                // identical frame counts from 1 again.
                duplicateFrameCount = 0;
            } else {
                duplicateFrameCount = 0;
                previousFrameHash = hash;
            }

            // Track what we actually pushed — differs between the BGRA path
            // (discovered dims) and the BGR path (downscaled to ≤1920×1080).
            int pushedW = srcW;
            int pushedH = srcH;
            // Read after captureRegion so the format reflects the frame that was just captured.
            final boolean isBgra = screenCapture.getPixelFormat() == ScreenCapture.PIXEL_FORMAT_BGRA;

            if (isBgra) {
                // 4-byte BGRA path: send BGRA at the discovered monitor's dims
                // and let the SDK do the conversion.
                MonitorInfo discovered = screenCapture.getDiscoveredMonitor();
                // In BGRA mode the pushed dimensions come from the discovered monitor when there
                // is one, not from the cached entry, so they match the bytes the capture returned.
                int frameW = discovered != null ? discovered.width() : srcW;
                int frameH = discovered != null ? discovered.height() : srcH;
                // This shares the screenRgbaBuffer field with the BGR path in bgrToRgba. The
                // buffer only grows, so switching formats never shrinks it below an earlier frame
                // size.
                ByteBuffer bgraDirect = ensureScreenDirectBuffer(pixels.length);
                bgraDirect.clear();
                bgraDirect.put(pixels);
                bgraDirect.flip();
                captureVideoFrame(screenSourceHandle, bgraDirect, frameW, frameH, VideoFrameProto.VideoBufferType.BGRA);
                pushedW = frameW;
                pushedH = frameH;
                // Loopback: keep an RGBA copy for the local preview.
                ByteBuffer rgbaCopy = ByteBuffer.allocateDirect(pixels.length);
                bgraToRgba(pixels, rgbaCopy);
                rgbaCopy.flip();
                loopbackFrame = rgbaCopy;
                loopbackWidth = frameW;
                loopbackHeight = frameH;
            } else {
                // 3-byte BGR path: convert to RGBA, downscaling to ≤1920×1080
                // for the push when needed.
                ByteBuffer rgba = bgrToRgba(pixels, srcW, srcH, /* useScreenBuffer */ true);
                // Rewound because the loopback copy must start from position 0 of the converted
                // buffer.
                rgba.rewind();
                ByteBuffer copy = ByteBuffer.allocateDirect(rgba.remaining());
                copy.put(rgba);
                copy.flip();
                loopbackFrame = copy;
                loopbackWidth = srcW;
                loopbackHeight = srcH;

                // Only the push is downscaled. The loopback above keeps the full source size.
                boolean needsDownscale = srcW > MAX_CAPTURE_WIDTH || srcH > MAX_CAPTURE_HEIGHT;
                if (needsDownscale) {
                    // The smaller ratio keeps the aspect ratio. 2560x1440 gives scale 0.75 and
                    // 1920x1080. 3840x1600 gives min(0.5, 0.675) = 0.5 and 1920x800, which is
                    // 6,144,000 bytes.
                    double scale = Math.min(
                            (double) MAX_CAPTURE_WIDTH / srcW,
                            (double) MAX_CAPTURE_HEIGHT / srcH);
                    int outW = (int) (srcW * scale);
                    int outH = (int) (srcH * scale);
                    int downscaledSize = outW * outH * 4;
                    if (screenDownscaledBuffer == null || screenDownscaledBufferCapacity < downscaledSize) {
                        screenDownscaledBuffer = ByteBuffer.allocateDirect(downscaledSize);
                        screenDownscaledBufferCapacity = downscaledSize;
                    }
                    screenDownscaledBuffer.clear();
                    fillRgbaDownscaled(screenDownscaledBuffer, pixels, srcW, srcH, outW, outH);
                    screenDownscaledBuffer.flip();
                    captureVideoFrame(screenSourceHandle, screenDownscaledBuffer, outW, outH);
                    pushedW = outW;
                    pushedH = outH;
                } else {
                    // Rewound again because the loopback copy consumed the buffer's remaining
                    // bytes.
                    rgba.rewind();
                    captureVideoFrame(screenSourceHandle, rgba, srcW, srcH);
                }
            }
            screenFrameCount++;
            long screenNow = System.nanoTime();
            // The first pushed frame only sets the baseline. Rates are logged once at least 5
            // seconds have passed.
            if (lastScreenEgressNanos == 0) {
                lastScreenEgressNanos = screenNow;
                lastScreenEgressCount = screenFrameCount;
                lastScreenEgressSkips = screenDedupSkips;
                lastScreenEgressRestarts = screenCapture.getCaptureRestarts();
            } else if (screenNow - lastScreenEgressNanos >= EGRESS_LOG_INTERVAL_NANOS) {
                double secs = (screenNow - lastScreenEgressNanos) / 1_000_000_000.0;
                // For example, 150 frames over 5.0 seconds logs 30.0 fps. Skips and restarts are
                // logged as deltas since the last log line.
                double fps = (screenFrameCount - lastScreenEgressCount) / secs;
                int skips = screenDedupSkips - lastScreenEgressSkips;
                int restartTotal = screenCapture.getCaptureRestarts();
                int restarts = restartTotal - lastScreenEgressRestarts;
                DorlaLixClient.LOGGER.info("[Egress screen] {} fps pushed ({}x{}, src {}x{}, monitor {}, format={}, dedupSkips=+{}, captureRestarts=+{})",
                        String.format("%.1f", fps), pushedW, pushedH,
                        srcW, srcH, selectedScreenIndex, isBgra ? "BGRA" : "BGR", skips, restarts);
                lastScreenEgressNanos = screenNow;
                lastScreenEgressCount = screenFrameCount;
                lastScreenEgressSkips = screenDedupSkips;
                lastScreenEgressRestarts = restartTotal;
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Screen capture failed", e);
        }
    }

    /** Lazy-allocate a direct buffer large enough to hold {@code bytes} the
     *  capture hands us; reallocated only when a larger frame arrives. */
    private ByteBuffer ensureScreenDirectBuffer(int bytes) {
        if (screenRgbaBuffer == null || screenRgbaBufferCapacity < bytes) {
            screenRgbaBuffer = ByteBuffer.allocateDirect(bytes);
            screenRgbaBufferCapacity = bytes;
        }
        return screenRgbaBuffer;
    }

    // ==================== CAMERA CAPTURE ====================

    /**
     * Activates the webcam: starts capture, registers the LiveKit
     * source + track, and sends the publish FFI request. The LiveKit
     * publication handle does NOT exist when this returns — it lands
     * asynchronously via the publish callback.
     *
     * <p>Idempotent: a call while STARTING / ACTIVE / STOPPING
     * returns a failure result without touching any state.
     *
     * <p>On any startup failure the publisher transitions to FAILED
     * and tears down any partial resources before returning. See
     * {@link CaptureFailureReason} for the typed failure modes.
     */
    public CaptureStartResult publishCamera(int width, int height) {
        // Idempotency guard. Treat already-STARTING / ACTIVE /
        // STOPPING as no-ops; FAILED is allowed through so a user
        // can re-attempt without an intervening unpublish.
        if (webcamState != PublisherState.IDLE && webcamState != PublisherState.FAILED) {
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                    "publishCamera called while state=" + webcamState);
        }
        // STARTING is entered before any checks, so every early return below goes through
        // failWebcam and ends in FAILED.
        transitionWebcamState(PublisherState.STARTING, null, null);

        if (!CaptureFactory.isCaptureSupported()) {
            return failWebcam(CaptureFailureReason.UNKNOWN,
                    "capture not supported on this platform");
        }
        if (webcamDevices == null || webcamDevices.length == 0) {
            return failWebcam(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "no webcam devices enumerated");
        }

        // Allocate a fresh capture instance per start.
        webcamCapture = CaptureFactory.createWebcamCapture();
        CaptureStartResult captureResult = webcamCapture.start(
                webcamDevices[selectedWebcamIndex].index(), CAPTURE_INTERVAL_MS);
        if (!captureResult.success()) {
            // Drop the webcamCapture reference so the cleanup path in
            // unpublishCamera doesn't try to stop an instance that
            // never started.
            webcamCapture = null;
            return failWebcam(captureResult.reason(), captureResult.details());
        }

        // Capture started — now wire up the LiveKit source + track.
        VideoFrameProto.NewVideoSourceRequest sourceReq = VideoFrameProto.NewVideoSourceRequest.newBuilder()
                .setType(VideoFrameProto.VideoSourceType.VIDEO_SOURCE_NATIVE)
                .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder()
                        .setWidth(width)
                        .setHeight(height)
                        .build())
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoSource(sourceReq)
                .build();

        FfiProto.FfiResponse response = ffiClient.request(request);
        if (!response.hasNewVideoSource()) {
            DorlaLixClient.LOGGER.error("Failed to create webcam video source");
            // The capture started, so it is stopped before reporting failure. No handle was
            // registered yet.
            webcamCapture.stop();
            webcamCapture = null;
            return failWebcam(CaptureFailureReason.UNKNOWN,
                    "LiveKit FFI rejected video source");
        }

        webcamSourceHandle = response.getNewVideoSource().getSource().getHandle().getId();
        handles.register("webcam-video-source", webcamSourceHandle, HandleRegistry.HandleType.VIDEO_SOURCE);

        TrackProto.CreateVideoTrackRequest trackReq = TrackProto.CreateVideoTrackRequest.newBuilder()
                .setName("camera")
                .setSourceHandle(webcamSourceHandle)
                .build();

        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateVideoTrack(trackReq)
                .build();

        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);
        if (!trackResponse.hasCreateVideoTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create webcam video track");
            // The source was registered, so it is dropped alongside the running capture.
            handles.removeAndDrop("webcam-video-source");
            webcamSourceHandle = 0;
            webcamCapture.stop();
            webcamCapture = null;
            return failWebcam(CaptureFailureReason.UNKNOWN,
                    "LiveKit FFI rejected video track");
        }

        long trackHandle = trackResponse.getCreateVideoTrack().getTrack().getHandle().getId();
        handles.register("webcam-video-track", trackHandle, HandleRegistry.HandleType.TRACK);

        liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_CAMERA, (pubHandle, sid) -> {
            handles.register("webcam-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
            webcamSid = sid;
            DorlaLixClient.LOGGER.info("Webcam track published (sid={})", sid);
            com.dorlalix.client.SessionTracker.onStreamStart();
        });

        // ACTIVE is entered synchronously, while the LiveKit publish
        // callback may still be in flight.
        lastWebcamFrameCounter = -1;
        webcamFrameCount = 0;
        // Reset stall tracking so a fresh ACTIVE-entry doesn't
        // inherit the previous session's last-advance timestamp.
        lastFrameAdvanceNanos = System.nanoTime();
        // ACTIVE does not mean published. webcamSid stays null until the publish callback runs.
        transitionWebcamState(PublisherState.ACTIVE, null, null);
        DorlaLixClient.LOGGER.info("Webcam capture started (device {}, {}x{})",
                selectedWebcamIndex, webcamCapture.getFrameWidth(), webcamCapture.getFrameHeight());
        return CaptureStartResult.ok();
    }

    /** Tears down the webcam capture + LiveKit track. IDLE no-ops;
     *  STARTING / ACTIVE / STOPPING go through STOPPING and end in IDLE;
     *  FAILED runs the same cleanup but stays FAILED so the failure
     *  reason remains visible. */
    public void unpublishCamera() {
        // IDLE has nothing to release. Unlike unpublishScreen, repeat calls log nothing.
        if (webcamState == PublisherState.IDLE) return;

        // When already FAILED, skip the state transitions so the
        // failure reason and details are preserved.
        boolean wasFailed = webcamState == PublisherState.FAILED;
        if (!wasFailed) {
            transitionWebcamState(PublisherState.STOPPING, null, null);
        }

        if (webcamCapture != null) {
            webcamCapture.stop();
            webcamCapture = null;
        }

        if (webcamSid != null) {
            liveKitClient.unpublishTrack(webcamSid);
            webcamSid = null;
        }

        handles.removeAndDrop("webcam-publication");
        handles.removeAndDrop("webcam-video-track");
        handles.removeAndDrop("webcam-video-source");
        webcamSourceHandle = 0;
        webcamFrameCount = 0;
        webcamLoopbackFrame = null;
        if (!wasFailed) {
            transitionWebcamState(PublisherState.IDLE, null, null);
        }
        DorlaLixClient.LOGGER.info("Webcam stopped");
        // This runs on FAILED teardown too, even when the publish callback, and so onStreamStart,
        // never ran.
        com.dorlalix.client.SessionTracker.onStreamEnd();
    }

    // ── Webcam state accessors ────────────────────────────────────────

    public PublisherState getWebcamState() { return webcamState; }
    public CaptureFailureReason getWebcamFailureReason() { return webcamFailureReason; }
    public String getWebcamFailureDetails() { return webcamFailureDetails; }

    /** Build a FAILED-state {@link CaptureStartResult} and log a state
     *  transition in one step so the call sites read straight. */
    private CaptureStartResult failWebcam(CaptureFailureReason reason, String details) {
        transitionWebcamState(PublisherState.FAILED, reason, details);
        return CaptureStartResult.fail(reason, details);
    }

    /** Logs the transition + sets the new state. The {@code reason} /
     *  {@code details} are stored only for FAILED transitions; IDLE and
     *  STARTING clear them, ACTIVE and STOPPING leave them alone. */
    private void transitionWebcamState(PublisherState newState,
                                       CaptureFailureReason reason,
                                       String details) {
        PublisherState prev = webcamState;
        webcamState = newState;
        // Only FAILED stores reason and details. Callers pass null for the other states, and those
        // values are ignored.
        if (newState == PublisherState.FAILED) {
            webcamFailureReason = reason;
            webcamFailureDetails = details;
            DorlaLixClient.LOGGER.warn(
                    "[Publisher] webcam state: {} → {} ({}: {})",
                    prev, newState, reason, details);
        } else {
            // Clear sticky failure fields when returning to IDLE or
            // starting a new attempt.
            if (newState == PublisherState.IDLE
                    || newState == PublisherState.STARTING) {
                webcamFailureReason = null;
                webcamFailureDetails = null;
            }
            DorlaLixClient.LOGGER.info(
                    "[Publisher] webcam state: {} → {}", prev, newState);
        }
    }

    /** Push the latest webcam frame to LiveKit if a new one is available.
     *  Dedupes by comparing the capture's frame counter.
     *
     *  <p>Only fires while {@code webcamState == ACTIVE}. If the
     *  capture's frame counter doesn't advance for
     *  {@link #WEBCAM_STALL_TIMEOUT_NANOS}, the source is treated as
     *  gone and the webcam is torn down. */
    public void pushWebcamFrame() {
        if (webcamState != PublisherState.ACTIVE) return;
        if (webcamCapture == null) return;
        if (webcamSourceHandle == 0) return;

        long counter = webcamCapture.getFrameCounter();
        // The counter did not move. This is a stall only once 3 seconds have passed since the last
        // new frame or since ACTIVE was entered.
        if (counter == lastWebcamFrameCounter) {
            // No new frame since last push. Either the device is
            // still warming up, or it's gone dark — check the stall
            // timeout to disambiguate.
            if (System.nanoTime() - lastFrameAdvanceNanos > WEBCAM_STALL_TIMEOUT_NANOS) {
                DorlaLixClient.LOGGER.warn(
                        "[Publisher] webcam capture stalled (no new frames for ~{} ms) — tearing down",
                        WEBCAM_STALL_TIMEOUT_NANOS / 1_000_000L);
                // Set FAILED here so the subsequent unpublishCamera()
                // call preserves the failure reason instead of
                // logging an ACTIVE → IDLE transition that hides
                // what actually happened.
                transitionWebcamState(PublisherState.FAILED,
                        CaptureFailureReason.UNKNOWN,
                        "capture stalled mid-stream (no new frames)");
                unpublishCamera();
            }
            return;
        }
        // The counter is recorded before getLatestFrame. A null frame still counts as an advance
        // and resets the stall timer.
        lastWebcamFrameCounter = counter;
        // Advance the stall timestamp on every new frame.
        lastFrameAdvanceNanos = System.nanoTime();

        byte[] pixels = webcamCapture.getLatestFrame();
        if (pixels == null) return;

        int w = webcamCapture.getFrameWidth();
        int h = webcamCapture.getFrameHeight();

        try {
            // The format is read on every frame, so a device that switches format between frames
            // takes the matching path.
            boolean isBgra = webcamCapture.getPixelFormat() == WebcamCapture.PIXEL_FORMAT_BGRA;
            if (isBgra) {
                // BGRA path: send raw at native dims and let the SDK do the
                // conversion.
                ByteBuffer bgraDirect = ensureWebcamDirectBuffer(pixels.length);
                bgraDirect.clear();
                bgraDirect.put(pixels);
                bgraDirect.flip();
                captureVideoFrame(webcamSourceHandle, bgraDirect, w, h, VideoFrameProto.VideoBufferType.BGRA);
                // Loopback uses an RGBA copy for the local preview
                ByteBuffer rgbaCopy = ByteBuffer.allocateDirect(pixels.length);
                bgraToRgba(pixels, rgbaCopy);
                rgbaCopy.flip();
                webcamLoopbackFrame = rgbaCopy;
            } else {
                // 3-byte BGR path
                ByteBuffer rgba = bgrToRgba(pixels, w, h, /* useScreenBuffer */ false);
                // The reused webcamRgbaBuffer is pushed first. The loopback then copies it,
                // because the next frame overwrites the buffer.
                captureVideoFrame(webcamSourceHandle, rgba, w, h);
                // Loopback: rewind after the push and copy the RGBA data
                rgba.rewind();
                ByteBuffer copy = ByteBuffer.allocateDirect(rgba.remaining());
                copy.put(rgba);
                copy.flip();
                webcamLoopbackFrame = copy;
            }
            // Dimensions are set after the frame reference. A reader may briefly pair a new frame
            // with the old dimensions.
            webcamLoopbackWidth = w;
            webcamLoopbackHeight = h;
            webcamFrameCount++;
            long webcamNow = System.nanoTime();
            // Same 5-second egress baseline and rate logic as the screen path, without the skip
            // counters.
            if (lastWebcamEgressNanos == 0) {
                lastWebcamEgressNanos = webcamNow;
                lastWebcamEgressCount = webcamFrameCount;
            } else if (webcamNow - lastWebcamEgressNanos >= EGRESS_LOG_INTERVAL_NANOS) {
                double secs = (webcamNow - lastWebcamEgressNanos) / 1_000_000_000.0;
                double fps = (webcamFrameCount - lastWebcamEgressCount) / secs;
                DorlaLixClient.LOGGER.info("[Egress webcam] {} fps pushed ({}x{}, format={})",
                        String.format("%.1f", fps), w, h, isBgra ? "BGRA" : "BGR");
                lastWebcamEgressNanos = webcamNow;
                lastWebcamEgressCount = webcamFrameCount;
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Webcam frame push failed", e);
        }
    }

    /** Direct-buffer wrapper for the webcam BGRA path; reallocated only
     *  when a larger frame arrives. */
    private ByteBuffer ensureWebcamDirectBuffer(int bytes) {
        if (webcamRgbaBuffer == null || webcamRgbaBufferCapacity < bytes) {
            webcamRgbaBuffer = ByteBuffer.allocateDirect(bytes);
            webcamRgbaBufferCapacity = bytes;
        }
        return webcamRgbaBuffer;
    }

    /** BGRA buffer (4 bytes/pixel) → RGBA into a caller-provided buffer. */
    private static void bgraToRgba(byte[] bgra, ByteBuffer dest) {
        int n = bgra.length;
        for (int i = 0; i < n; i += 4) {
            dest.put(bgra[i + 2]); // R
            dest.put(bgra[i + 1]); // G
            dest.put(bgra[i]);     // B
            dest.put(bgra[i + 3]); // A
        }
    }

    /** RGBA buffer → LiveKit video source via FFI. Default buffer type is RGBA. */
    private void captureVideoFrame(long sourceHandle, ByteBuffer pixelData, int width, int height) {
        captureVideoFrame(sourceHandle, pixelData, width, height, VideoFrameProto.VideoBufferType.RGBA);
    }

    /** Buffer → LiveKit video source via FFI with explicit format. */
    private void captureVideoFrame(long sourceHandle, ByteBuffer pixelData, int width, int height, VideoFrameProto.VideoBufferType type) {
        // Requires a direct buffer. Every caller passes one from allocateDirect, and the native
        // side reads from this address.
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(pixelData));

        VideoFrameProto.VideoBufferInfo bufferInfo = VideoFrameProto.VideoBufferInfo.newBuilder()
                .setType(type)
                .setWidth(width)
                .setHeight(height)
                .setDataPtr(dataPtr)
                .setStride(width * 4)
                .build();

        VideoFrameProto.CaptureVideoFrameRequest captureReq = VideoFrameProto.CaptureVideoFrameRequest.newBuilder()
                .setSourceHandle(sourceHandle)
                .setBuffer(bufferInfo)
                .setTimestampUs(System.nanoTime() / 1000)
                .setRotation(VideoFrameProto.VideoRotation.VIDEO_ROTATION_0)
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setCaptureVideoFrame(captureReq)
                .build();

        try {
            // A failed request drops only this frame and is logged at debug level, so a bad frame
            // never stops the capture loop.
            ffiClient.request(request);
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Frame capture request failed: {}", e.getMessage());
        }
    }

    /** BGR → RGBA into a reused buffer to avoid GC pressure. */
    private ByteBuffer bgrToRgba(byte[] bgr, int width, int height, boolean useScreenBuffer) {
        // A BGR source holds width*height*3 bytes, and the output needs *4. For example, 1920x1080
        // needs 8,294,400 bytes.
        int pixelCount = width * height;
        int requiredCapacity = pixelCount * 4;

        ByteBuffer rgbaBuf;
        if (useScreenBuffer) {
            if (screenRgbaBuffer == null || screenRgbaBufferCapacity < requiredCapacity) {
                screenRgbaBuffer = ByteBuffer.allocateDirect(requiredCapacity);
                screenRgbaBufferCapacity = requiredCapacity;
            }
            rgbaBuf = screenRgbaBuffer;
        } else {
            if (webcamRgbaBuffer == null || webcamRgbaBufferCapacity < requiredCapacity) {
                webcamRgbaBuffer = ByteBuffer.allocateDirect(requiredCapacity);
                webcamRgbaBufferCapacity = requiredCapacity;
            }
            rgbaBuf = webcamRgbaBuffer;
        }

        // clear() then flip() leaves position 0 and limit equal to the bytes just written, which
        // may be less than a larger buffer's capacity.
        rgbaBuf.clear();
        fillRgba(rgbaBuf, bgr, pixelCount);
        rgbaBuf.flip();
        return rgbaBuf;
    }

    /** Tight BGR→RGBA fill loop. */
    private static void fillRgba(ByteBuffer dest, byte[] bgr, int pixelCount) {
        for (int i = 0; i < pixelCount; i++) {
            int srcIdx = i * 3;
            dest.put(bgr[srcIdx + 2]); // R
            dest.put(bgr[srcIdx + 1]); // G
            dest.put(bgr[srcIdx]);     // B
            // BGR has no alpha, so every pixel is written fully opaque.
            dest.put((byte) 0xFF);    // A
        }
    }

    /** Downscaled BGR→RGBA fill using nearest-neighbour sampling. */
    private static void fillRgbaDownscaled(ByteBuffer dest, byte[] bgr, int srcW, int srcH, int outW, int outH) {
        for (int y = 0; y < outH; y++) {
            // Nearest neighbour uses integer scaling. With srcW 3840 and outW 1920, output x reads
            // source x*2. The product y*srcH stays far below int overflow at screen sizes.
            int srcY = (y * srcH) / outH;
            int srcRowOffset = srcY * srcW * 3;
            for (int x = 0; x < outW; x++) {
                int srcX = (x * srcW) / outW;
                int srcIdx = srcRowOffset + srcX * 3;
                dest.put(bgr[srcIdx + 2]); // R
                dest.put(bgr[srcIdx + 1]); // G
                dest.put(bgr[srcIdx]);     // B
                dest.put((byte) 0xFF);    // A
            }
        }
    }

    /** Sample ~1024 evenly-spaced bytes into a CRC32 hash for dedup. */
    private static long sampleHash(byte[] pixels) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // About 1024 samples whatever the frame size. For example, 8,294,400 bytes gives step
        // 8100. Frames under 1024 bytes are hashed byte by byte.
        int step = Math.max(pixels.length / 1024, 1);
        for (int i = 0; i < pixels.length; i += step) {
            crc.update(pixels[i]);
        }
        return crc.getValue();
    }

    /** True if two monitor-array snapshots describe the same physical layout.
     *  Used by the captureAndPushScreenFrame mid-stream re-enum check. */
    private static boolean monitorsEquivalent(MonitorInfo[] a, MonitorInfo[] b) {
        // A null or a different monitor count counts as changed, which forces a refresh of the
        // cache.
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            MonitorInfo x = a[i];
            MonitorInfo y = b[i];
            // Only position and size are compared. A change of name alone does not trigger a
            // refresh.
            if (x.x() != y.x() || x.y() != y.y() || x.width() != y.width() || x.height() != y.height()) {
                return false;
            }
        }
        return true;
    }

    // ==================== DEVICE SELECTION ====================

    /** Set which monitor to capture (by index). */
    public void selectScreen(int index) {
        // Out-of-range or pre-enumeration indexes are ignored silently and keep the current
        // selection.
        if (monitors != null && index >= 0 && index < monitors.length) {
            this.selectedScreenIndex = index;
            DorlaLixClient.LOGGER.info("Selected monitor {}: {}", index, monitors[index].name());
        }
    }

    public int getScreenCount() { return monitors != null ? monitors.length : 0; }
    public int getSelectedScreenIndex() { return selectedScreenIndex; }

    public String getScreenName(int index) {
        if (monitors != null && index >= 0 && index < monitors.length) {
            MonitorInfo m = monitors[index];
            return m.name() + " (" + m.width() + "x" + m.height() + ")";
        }
        return "Unknown";
    }

    /** Get the currently selected monitor (for coordinate mapping). */
    public MonitorInfo getSelectedMonitor() {
        if (monitors == null || monitors.length == 0) return null;
        // Relies on selectedScreenIndex being valid. Selection and re-enumeration both keep it in
        // range.
        return monitors[selectedScreenIndex];
    }

    public void selectWebcam(int index) {
        if (webcamDevices != null && index >= 0 && index < webcamDevices.length) {
            this.selectedWebcamIndex = index;
            DorlaLixClient.LOGGER.info("Selected webcam {}: {}", index, webcamDevices[index].name());
            // If the webcam is running, restart it with the new device
            if (CaptureFactory.isCaptureSupported() && webcamCapture != null && webcamCapture.isRunning()) {
                webcamCapture.stop();
                webcamCapture = CaptureFactory.createWebcamCapture();
                webcamCapture.start(webcamDevices[selectedWebcamIndex].index(), CAPTURE_INTERVAL_MS);
                // The counter is reset so the new capture's first frame counts as new and is not
                // compared against the old device's count.
                lastWebcamFrameCounter = -1;
            }
        }
    }

    public int getWebcamCount() { return webcamDevices != null ? webcamDevices.length : 0; }
    public int getSelectedWebcamIndex() { return selectedWebcamIndex; }

    public String getWebcamName(int index) {
        if (webcamDevices != null && index >= 0 && index < webcamDevices.length) {
            return webcamDevices[index].name();
        }
        return "Unknown";
    }

    /** Stops screen sharing if it is running and the webcam if a capture exists. */
    public void cleanup() {
        // getAndSet runs unpublishScreen only for the caller that saw the share running.
        if (screenCapturing.getAndSet(false)) {
            unpublishScreen();
        }
        // The webcam is torn down only when a capture instance exists. A FAILED start that nulled
        // it is not cleaned up here.
        if (webcamCapture != null) {
            unpublishCamera();
        }
    }
}
