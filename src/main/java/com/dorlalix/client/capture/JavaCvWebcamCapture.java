package com.dorlalix.client.capture;

import static com.dorlalix.client.DorlaLixClient.LOGGER;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;

/**
 * Cross-platform webcam capture using FFmpeg.
 * Uses DirectShow on Windows, avfoundation on macOS, v4l2 on Linux.
 * Calls FFmpeg C API directly via JavaCV (no CLI spawning).
 *
 * Frames are converted to BGR bytes and kept as the latest frame.
 */
public class JavaCvWebcamCapture implements WebcamCapture
{
    /** Latest BGR pixel data for in-world placement. */
    private volatile byte[] latestFrame;
    
    /** Frame width/height from the camera. */
    private volatile int frameWidth = 640;
    private volatile int frameHeight = 480;
    
    /** Frame counter for change detection. */
    private volatile long frameCounter;
    
    /** Whether capture is running. */
    private volatile boolean running;
    
    /** Capture thread. */
    private Thread captureThread;
    
    /** FFmpeg frame grabber. */
    private FFmpegFrameGrabber grabber;
    
    /** OS flags. */
    private final boolean isMac;
    private final boolean isWindows;
    
    /** Windows DirectShow device names (populated during enumeration). */
    private String[] deviceNames;
    
    public JavaCvWebcamCapture()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        this.isMac = os.contains("mac");
        this.isWindows = os.contains("win");
    }
    
    @Override
    public WebcamDevice[] enumerateDevices()
    {
        if (isWindows) return enumerateWindowsDevices();
        if (isMac) return enumerateMacDevices();
        return enumerateLinuxDevices();
    }
    
    private WebcamDevice[] enumerateLinuxDevices()
    {
        List<WebcamDevice> devices = new ArrayList<>();
        File devDir = new File("/dev");
        File[] videoFiles = devDir.listFiles((dir, name) -> name.startsWith("video"));
        if (videoFiles == null) return new WebcamDevice[0];
        
        for (File f : videoFiles)
        {
            try
            {
                // Name is "video" plus digits; entries with a non-numeric suffix fail to parse and
                // are skipped.
                int idx = Integer.parseInt(f.getName().substring(5));
                String name = readSysfsName(idx);
                if (name == null) name = f.getName();
                devices.add(new WebcamDevice(idx, name, ""));
            }
            catch (NumberFormatException e) {}
        }
        return devices.toArray(new WebcamDevice[0]);
    }
    
    private String readSysfsName(int index)
    {
        try
        {
            Path sysfsPath = Path.of("/sys/class/video4linux/video" + index + "/name");
            if (!Files.exists(sysfsPath)) return null;
            return Files.readString(sysfsPath).trim();
        }
        catch (Exception e) { return null; }
    }
    
    private WebcamDevice[] enumerateWindowsDevices()
    {
        List<WebcamDevice> devices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> altNames = new ArrayList<>();
        
        // Capture FFmpeg's DirectShow device listing via log callback
        FFmpegLogCallback.set();
        
        // Redirect stderr to capture device list (FFmpeg logs to stderr)
        PrintStream originalStderr = System.err;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Stderr is process-wide, so output from other threads during enumeration is captured too
        // and lost from the console.
        System.setErr(new PrintStream(baos));
        
        try
        {
            FFmpegFrameGrabber lister = new FFmpegFrameGrabber("video=dummy");
            lister.setFormat("dshow");
            lister.setOption("list_devices", "true");
            // Starting with list_devices is expected to fail; only the logged device list is
            // wanted.
            try { lister.start(); } catch (Exception e) { /* expected — dummy device */ }
            try { lister.stop(); lister.release(); } catch (Exception e) {}
        }
        catch (Exception e) {}
        
        // Restored even if the lister throws, since every exception above is swallowed.
        System.setErr(originalStderr);
        
        // Parse the captured FFmpeg log output:
        // a quoted name is remembered until a line marks it as a video or audio device
        String captured = baos.toString();
        String[] lines = captured.split("\n");
        String pendingName = null;
        
        for (String line : lines)
        {
            line = line.trim();
            
            int firstQuote = line.indexOf('"');
            int lastQuote = line.lastIndexOf('"');
            // A line with a quoted name replaces any pending name; the name is only kept once the
            // same line or a following one marks it as video.
            if (firstQuote >= 0 && lastQuote > firstQuote)
            {
                pendingName = line.substring(firstQuote + 1, lastQuote);
            }
            if (pendingName != null && line.contains("(video"))
            {
                names.add(pendingName);
                // Device index is the position in deviceNames, which captureLoop later uses to
                // look the name up.
                devices.add(new WebcamDevice(names.size() - 1, pendingName, ""));
                LOGGER.info("Found dshow video device: {}", pendingName);
                pendingName = null;
            }
            else if (line.contains("(audio"))
            {
                pendingName = null;
            }
        }
        
        if (devices.isEmpty())
        {
            LOGGER.warn("No DirectShow webcam devices found.");
        }
        
        // Overwritten on every enumeration, so indices are only valid against the most recent
        // call.
        deviceNames = names.toArray(new String[0]);
        return devices.toArray(new WebcamDevice[0]);
    }
    
    private WebcamDevice[] enumerateMacDevices()
    {
        // Assume a single built-in camera at index 0 without probing.
        LOGGER.info("macOS: adding FaceTime Camera (index 0) without probing");
        return new WebcamDevice[]{ new WebcamDevice(0, "FaceTime Camera", "") };
    }
    
    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs)
    {
        // Restarting stops the previous thread first so two loops never share the grabber field.
        if (running) stop();
        
        running = true;
        frameCounter = 0;
        
        captureThread = new Thread(() -> captureLoop(deviceIndex, captureIntervalMs), "DorlaLix-Webcam");
        captureThread.setDaemon(true);
        captureThread.start();
        
        // Blocks up to 1500 ms waiting for the first frame from the capture thread.
        return WebcamCapture.awaitFirstFrame(this, DEFAULT_START_TIMEOUT_MS);
    }
    
    @Override
    public void stop()
    {
        running = false;
        
        if (captureThread != null)
        {
            // Waits for the loop to end, which releases its grabber, so a restart never shares the
            // grabber field with the old loop; releasing it would wait for grab() anyway.
            try { captureThread.join(); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            captureThread = null;
        }
        
        releaseGrabber();
        latestFrame = null;
    }
    
    @Override
    public byte[] getLatestFrame() { return latestFrame; }
    
    @Override
    public int getFrameWidth() { return frameWidth; }
    
    @Override
    public int getFrameHeight() { return frameHeight; }
    
    @Override
    public boolean isRunning() { return running; }
    
    @Override
    public long getFrameCounter() { return frameCounter; }
    
    private void captureLoop(int deviceIndex, int captureIntervalMs)
    {
        try
        {
            FFmpegLogCallback.set();
            
            if (isWindows)
            {
                // Windows: use dshow with device name
                String deviceName = (deviceNames != null && deviceIndex < deviceNames.length)
                    ? deviceNames[deviceIndex] : "Logi Camera";
                grabber = new FFmpegFrameGrabber("video=" + deviceName);
                grabber.setFormat("dshow");
                grabber.setImageWidth(640);
                grabber.setImageHeight(480);
                grabber.setFrameRate(30);
                grabber.setImageMode(FrameGrabber.ImageMode.COLOR);
            }
            else if (isMac)
            {
                // macOS: use avfoundation with device index, requesting 1280x720.
                grabber = new FFmpegFrameGrabber(deviceIndex + ":none");
                grabber.setFormat("avfoundation");
                grabber.setImageWidth(1280);
                grabber.setImageHeight(720);
                grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR0);
                grabber.setFrameRate(30);
            }
            else
            {
                // Linux: use v4l2 with device node
                grabber = new FFmpegFrameGrabber("/dev/video" + deviceIndex);
                grabber.setFormat("v4l2");
                grabber.setImageWidth(640);
                grabber.setImageHeight(480);
                grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
                grabber.setImageMode(FrameGrabber.ImageMode.COLOR);
            }
            
            try
            {
                grabber.start();
            }
            catch (Exception e)
            {
                // Retry with fewer constraints and let the device pick defaults.
                LOGGER.warn("Camera open failed ({}), retrying with no constraints...", e.getMessage());
                // Releases the half-opened grabber before building a new one; a second failure
                // propagates to the outer catch and ends the loop.
                releaseGrabber();
                
                if (isWindows)
                {
                    String deviceName = (deviceNames != null && deviceIndex < deviceNames.length)
                        ? deviceNames[deviceIndex] : "Logi Camera";
                    grabber = new FFmpegFrameGrabber("video=" + deviceName);
                    grabber.setFormat("dshow");
                }
                else if (isMac)
                {
                    grabber = new FFmpegFrameGrabber(deviceIndex + ":none");
                    grabber.setFormat("avfoundation");
                    grabber.setFrameRate(30);
                }
                else
                {
                    grabber = new FFmpegFrameGrabber("/dev/video" + deviceIndex);
                    grabber.setFormat("v4l2");
                }
                
                grabber.start();
            }
            // Use grabber's reported resolution (may differ from our request)
            frameWidth = grabber.getImageWidth();
            frameHeight = grabber.getImageHeight();
            
            LOGGER.info("Webcam capture started (device {}, {}x{}, {})", deviceIndex, frameWidth, frameHeight, (isMac ? "avfoundation" : "v4l2"));
            
            while (running)
            {
                Frame frame = grabber.grab();
                if (frame == null || frame.image == null || frame.image.length == 0)
                {
                    // No data — sleep at capture interval
                    Thread.sleep(captureIntervalMs);
                    continue;
                }
                
                byte[] bgr = frameToBgr(frame);
                if (bgr != null)
                {
                    latestFrame = bgr;
                    frameCounter++;
                }
                
                // Sleep at capture interval
                Thread.sleep(captureIntervalMs);
            }
        }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        catch (Exception e) { LOGGER.error("Webcam capture failed", e); }
        finally
        {
            releaseGrabber();
            // Cleared here as well so isRunning becomes false when the loop ends on its own error.
            running = false;
            LOGGER.info("Webcam capture stopped");
        }
    }
    
    private byte[] frameToBgr(Frame frame)
    {
        ByteBuffer srcBuffer = (ByteBuffer) frame.image[0];
        int w = frame.imageWidth;
        int h = frame.imageHeight;
        int stride = frame.imageStride;
        int channels = frame.imageChannels;
        
        // Zero or negative dimensions leave the previous size in place.
        if (w > 0 && h > 0) { frameWidth = w; frameHeight = h; }
        
        srcBuffer.rewind();
        int bufferSize = srcBuffer.remaining();
        
        // Determine bytes-per-pixel from buffer size vs dimensions.
        // The stride-derived value can be wrong, so a buffer size matching
        // another format overrides it.
        int metadataBpp = (w > 0) ? stride / w : 3;
        int expectedUyvy = w * h * 2;
        int expectedBgr = w * h * 3;
        int expectedBgra = w * h * 4;
        
        // A buffer within one row of 4-byte pixels of the expected size counts as a match, e.g.
        // 2560 bytes at width 640.
        int tolerance = w * 4; // one row of 4BPP pixels as tolerance
        int actualBpp;
        // UYVY is checked before BGRA, so a size near both is treated as 2 bytes per pixel.
        if (Math.abs(bufferSize - expectedUyvy) < tolerance && metadataBpp != 2)
        {
            actualBpp = 2;
            LOGGER.info("Format override: metadata says bpp={} but buffer size {} matches UYVY (expected {})", metadataBpp, bufferSize, expectedUyvy);
        }
        else if (Math.abs(bufferSize - expectedBgra) < tolerance && metadataBpp != 4)
        {
            actualBpp = 4;
            LOGGER.info("Format override: metadata says bpp={} but buffer size {} matches BGRA (expected {})", metadataBpp, bufferSize, expectedBgra);
        }
        else
        {
            actualBpp = metadataBpp;
        }
        
        // Debug: log first frame details
        if (frameCounter == 0)
        {
            LOGGER.info("Webcam frame: {}x{}, stride={}, channels={}, depth={}, planes={}, bufSize={}, metaBpp={}, actualBpp={}",
                w, h, stride, channels, frame.imageDepth, frame.image.length, bufferSize, metadataBpp, actualBpp);
            // Dump first few bytes to identify format
            int dumpLen = Math.min(32, bufferSize);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < dumpLen; i++)
                hex.append(String.format("%02X ", srcBuffer.get(i)));
            LOGGER.info("Webcam first bytes: {}", hex);
            // Absolute get(i) does not move the position, but the rewind keeps the copy below
            // starting at byte 0.
            srcBuffer.rewind();
        }
        
        // Output is always tightly packed BGR, 3 bytes per pixel with no row padding, e.g. 640x480
        // gives 921600 bytes.
        byte[] pixels = new byte[w * h * 3];
        
        if (actualBpp == 3)
        {
            // BGR24 — direct copy
            if (stride == w * 3)
            {
                // Copies no more than the buffer holds; a short buffer leaves the tail of the
                // frame zero.
                srcBuffer.get(pixels, 0, Math.min(pixels.length, srcBuffer.remaining()));
            }
            else
            {
                for (int row = 0; row < h; row++)
                {
                    // Each row starts at row * stride so padding bytes at row ends are skipped.
                    srcBuffer.position(row * stride);
                    srcBuffer.get(pixels, row * w * 3, Math.min(w * 3, srcBuffer.remaining()));
                }
            }
        }
        else if (actualBpp == 4)
        {
            // BGRA → BGR
            for (int row = 0; row < h; row++)
            {
                // Rows of an overridden format are packed at 4 bytes per pixel, not at the metadata
                // stride.
                srcBuffer.position(row * (metadataBpp == 4 ? stride : w * 4));
                for (int col = 0; col < w; col++)
                {
                    int dstIdx = (row * w + col) * 3;
                    pixels[dstIdx] = srcBuffer.get();     // B
                    pixels[dstIdx + 1] = srcBuffer.get(); // G
                    pixels[dstIdx + 2] = srcBuffer.get(); // R
                    srcBuffer.get();                       // skip A
                }
            }
        }
        else if (actualBpp == 2)
        {
            // UYVY — convert to BGR via OpenCV
            try
            {
                // Assumes UYVY rows are tightly packed, ignoring the frame's reported stride.
                int uyvyStride = w * 2;
                Mat uyvyMat =
                    new Mat(
                        h, w, opencv_core.CV_8UC2,
                        new Pointer(srcBuffer),
                        uyvyStride);
                Mat bgrMat = new Mat();
                opencv_imgproc.cvtColor(uyvyMat, bgrMat,
                    opencv_imgproc.COLOR_YUV2BGR_UYVY);
                bgrMat.data().get(pixels, 0, Math.min(pixels.length, w * h * 3));
                // Only the converted Mat is released here.
                bgrMat.release();
            }
            catch (Exception e)
            {
                LOGGER.error("OpenCV UYVY conversion failed: {}", e.getMessage());
                return null;
            }
        }
        else
        {
            LOGGER.warn("Unknown webcam pixel format: channels={}, metaBpp={}, actualBpp={}, bufSize={}", channels, metadataBpp, actualBpp, bufferSize);
            return null;
        }
        
        return pixels;
    }
    
    private void releaseGrabber()
    {
        if (grabber != null)
        {
            try { grabber.stop(); grabber.release(); }
            catch (Exception e) { LOGGER.debug("Error releasing webcam grabber: {}", e.getMessage()); }
            grabber = null;
        }
    }
}
