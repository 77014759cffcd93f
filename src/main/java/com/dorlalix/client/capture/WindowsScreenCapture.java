package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Windows screen capture through GDI via jna-platform: the "JNA path" that
 * {@link CaptureFactory} uses when {@code dorlalix_windows.dll} is missing
 * or reports no native screen support.
 *
 * <p>Each {@link #captureRegion} call copies the region of the desktop
 * ({@code BitBlt} from the screen DC into a memory bitmap), reads it back as
 * a top-down 32-bit DIB and returns it as tightly packed BGR, the
 * {@link ScreenCapture} default format. The memory DC and bitmap are kept
 * between calls of the same size and released by {@link #close()}.
 */
public class WindowsScreenCapture implements ScreenCapture {

    /** Include layered windows in the copy; not defined by jna-platform's GDI32. */
    private static final int CAPTUREBLT = 0x40000000;

    /** 32-bit DIB read-back: 4 bytes per pixel, no row padding. */
    private static final int DIB_BYTES_PER_PIXEL = 4;

    /**
     * GDI objects owned by this instance. All are non-null together after ensureBitmap succeeds,
     * and releaseBitmap frees them.
     */
    private WinDef.HDC memDc;
    private WinDef.HBITMAP bitmap;
    /**
     * The memory DC's original object. It is put back around GetDIBits and before our bitmap is
     * deleted.
     */
    private WinNT.HANDLE previousObject;
    private Memory dibBuffer;
    private int cachedWidth;
    private int cachedHeight;

    @Override
    public MonitorInfo[] enumerateMonitors() {
        List<MonitorInfo> out = new ArrayList<>();
        try {
            // The callback runs inside EnumDisplayMonitors before it returns, so it can fill out
            // directly.
            User32.INSTANCE.EnumDisplayMonitors(null, null, (hMonitor, hdc, rect, data) -> {
                WinUser.MONITORINFOEX info = new WinUser.MONITORINFOEX();
                // A monitor whose info cannot be read is skipped; enumeration continues.
                if (User32.INSTANCE.GetMonitorInfo(hMonitor, info).booleanValue()) {
                    WinDef.RECT r = info.rcMonitor;
                    // Names are 1-based in enumeration order, e.g. index 0 becomes "Display 1".
                    String name = "Display " + (out.size() + 1)
                            + ((info.dwFlags & WinUser.MONITORINFOF_PRIMARY) != 0 ? " (primary)" : "");
                    // The index is the position in out, so skipped monitors leave no gaps. A
                    // monitor left of the primary has negative x: rcMonitor -1920..0 gives x -1920
                    // and width 1920.
                    out.add(new MonitorInfo(out.size(), name, r.left, r.top,
                            r.right - r.left, r.bottom - r.top));
                }
                // Non-zero continues the enumeration.
                return 1;
            }, new WinDef.LPARAM(0));
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] monitor enumeration failed: {}", t.getMessage());
        }
        if (out.isEmpty()) {
            // No monitor could be read: fall back to the primary screen's size so capture can
            // still be attempted.
            int w = User32.INSTANCE.GetSystemMetrics(WinUser.SM_CXSCREEN);
            int h = User32.INSTANCE.GetSystemMetrics(WinUser.SM_CYSCREEN);
            // If the metrics cannot be read either, the list stays empty and callers get an empty
            // array.
            if (w > 0 && h > 0) out.add(new MonitorInfo(0, "Primary Display", 0, 0, w, h));
        }
        return out.toArray(new MonitorInfo[0]);
    }

    /**
     * Copy the given desktop region ({@code x}/{@code y} in virtual-desktop coordinates).
     *
     * @return {@code width * height * 3} BGR bytes, top row first, or null on error
     */
    @Override
    public synchronized byte[] captureRegion(int x, int y, int width, int height) {
        // Nonpositive sizes return before any GDI object is created or touched.
        if (width <= 0 || height <= 0) return null;
        // The screen DC is taken per call and always released in finally; only the memory DC and
        // bitmap are cached.
        WinDef.HDC screenDc = User32.INSTANCE.GetDC(null);
        if (screenDc == null) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] GetDC(desktop) failed");
            return null;
        }
        try {
            // A size change frees the old bitmap and builds a new one; the same size reuses it.
            if (!ensureBitmap(screenDc, width, height)) return null;
            // Copies from desktop (x, y) into (0, 0) of the memory bitmap, using the requested
            // size.
            if (!GDI32.INSTANCE.BitBlt(memDc, 0, 0, width, height, screenDc, x, y,
                    GDI32.SRCCOPY | CAPTUREBLT)) {
                DorlaLixClient.LOGGER.debug("[WindowsScreen] BitBlt failed: error {}", Native.getLastError());
                return null;
            }

            WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
            bmi.bmiHeader.biWidth = width;
            // A negative height asks for a top-down DIB, so row 0 is the top of the screen.
            bmi.bmiHeader.biHeight = -height;
            bmi.bmiHeader.biPlanes = 1;
            bmi.bmiHeader.biBitCount = 32;
            bmi.bmiHeader.biCompression = WinGDI.BI_RGB;
            // The bitmap must not be selected into a DC while GetDIBits reads it.
            GDI32.INSTANCE.SelectObject(memDc, previousObject);
            int lines = GDI32.INSTANCE.GetDIBits(screenDc, bitmap, 0, height, dibBuffer, bmi,
                    WinGDI.DIB_RGB_COLORS);
            // Reselected even when the read fails, so the next BitBlt draws into our bitmap again.
            GDI32.INSTANCE.SelectObject(memDc, bitmap);
            if (lines != height) {
                DorlaLixClient.LOGGER.debug("[WindowsScreen] GetDIBits returned {} of {} lines", lines, height);
                return null;
            }
            // For 1920x1080, 8,294,400 DIB bytes go in and 6,220,800 BGR bytes come out.
            return bgraToBgr(dibBuffer.getByteArray(0, width * height * DIB_BYTES_PER_PIXEL),
                    width * height);
        } catch (Throwable t) {
            // Any Throwable, including JNA errors, gives null instead of propagating to the
            // caller.
            DorlaLixClient.LOGGER.warn("[WindowsScreen] capture failed: {}", t.getMessage());
            return null;
        } finally {
            User32.INSTANCE.ReleaseDC(null, screenDc);
        }
    }

    @Override
    public synchronized void close() {
        // Synchronized like captureRegion, so the GDI objects are never freed during a capture.
        releaseBitmap();
        DorlaLixClient.LOGGER.info("[WindowsScreen] capture stopped");
    }

    /** Create the memory DC and bitmap for {@code width × height}, reusing the current ones
     *  when the size is unchanged. */
    private boolean ensureBitmap(WinDef.HDC screenDc, int width, int height) {
        // A cache hit needs memDc set and an exact size match; any other size rebuilds everything.
        if (memDc != null && width == cachedWidth && height == cachedHeight) return true;
        releaseBitmap();
        memDc = GDI32.INSTANCE.CreateCompatibleDC(screenDc);
        if (memDc == null) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] CreateCompatibleDC failed");
            return false;
        }
        bitmap = GDI32.INSTANCE.CreateCompatibleBitmap(screenDc, width, height);
        if (bitmap == null) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] CreateCompatibleBitmap({}x{}) failed", width, height);
            // Frees the DC created just above, so a failure leaves no half-built state.
            releaseBitmap();
            return false;
        }
        previousObject = GDI32.INSTANCE.SelectObject(memDc, bitmap);
        // Sized for the 32-bit read-back: 100x50 needs 20,000 bytes. The long cast keeps the
        // product from overflowing int.
        dibBuffer = new Memory((long) width * height * DIB_BYTES_PER_PIXEL);
        cachedWidth = width;
        cachedHeight = height;
        return true;
    }

    private void releaseBitmap() {
        // Our bitmap is deselected first, so DeleteObject is not given a bitmap still selected
        // into a DC.
        if (memDc != null && previousObject != null) {
            GDI32.INSTANCE.SelectObject(memDc, previousObject);
        }
        if (bitmap != null) GDI32.INSTANCE.DeleteObject(bitmap);
        if (memDc != null) GDI32.INSTANCE.DeleteDC(memDc);
        bitmap = null;
        memDc = null;
        previousObject = null;
        dibBuffer = null;
        cachedWidth = 0;
        cachedHeight = 0;
    }

    /** Drop the unused fourth byte of each BGRX pixel. */
    private static byte[] bgraToBgr(byte[] bgra, int pixelCount) {
        byte[] bgr = new byte[pixelCount * 3];
        // s advances 4 bytes per source pixel and d advances 3 per output pixel; byte s+3 is never
        // read.
        for (int i = 0, s = 0, d = 0; i < pixelCount; i++, s += 4, d += 3) {
            bgr[d]     = bgra[s];
            bgr[d + 1] = bgra[s + 1];
            bgr[d + 2] = bgra[s + 2];
        }
        return bgr;
    }
}
