package com.dorlalix.client.render;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryUtil;

/**
 * Detects letterbox/pillarbox black bars on a decoded RGBA frame and produces a
 * stable content crop.
 *
 * <p>The screen renderer uses {@link ContentRect} to inset the
 * content-aspect-fit plane so the video is shown with its native aspect ratio
 * and the bars are dropped.
 *
 * <p><b>White-safety.</b> The detection target is genuinely <i>black</i> bars
 * (luminance near 0). Detection is symmetric in the theatrical-release sense:
 * the top and bottom bars must be (nearly) equal, as must left and right.
 * On top of that a <i>recognized-aspect gate</i> requires the candidate content
 * rectangle to be one of the standard film/video aspect ratios (2.39:1, 1.85:1,
 * 4:3, 16:9, …) before a crop is accepted. A bright scene that is mostly white
 * but not black fails the low-luminance test and is therefore never cropped.
 *
 * <p><b>Stability.</b> The content rect is debounced: raw detection must agree
 * within a small tolerance for many consecutive frames before a new rect is
 * committed; an expanding (re-growing) rect needs fewer agreeing frames than a
 * shrinking one. This prevents a brief fade-to-black or scene cut from
 * flickering the crop.
 */
public final class LetterboxDetector {

    /** Low-luminance threshold (0-255). Stricter to enter a crop... */
    private static final int BLACK_MEAN_ENTER = 24;
    /** ...more lenient to stay in one, so a faint title/credit card doesn't expand the crop. */
    private static final int BLACK_MEAN_STAY = 48;
    /** Sample every Nth pixel along a scanline/column for speed. */
    private static final int SAMPLE_STRIDE = 8;
    /** Top vs bottom (and left vs right) bar-size asymmetry tolerance, as a fraction. */
    private static final double MAX_BAR_ASYMMETRY = 0.025;
    /** The content rect must cover at least this fraction of the frame to count as a crop. */
    private static final double MIN_CONTENT_FRACTION = 0.55;

    private LetterboxDetector() {}

    /** A crop expressed in source-texture pixels. frameW/frameH are the full frame size. */
    public record ContentRect(int x, int y, int w, int h, int frameW, int frameH) {
        public boolean isFull() {
            return x == 0 && y == 0 && w == frameW && h == frameH;
        }
        public float aspect() {
            return h > 0 ? (float) w / h : 1f;
        }
    }

    /** Standard content aspect ratios to recognize. A bar split must land on one of these. */
    private static final double[] FILM_ASPECTS = {
            4.0 / 3.0, 1.6, 16.0 / 9.0, 1.85, 1.9, 2.0, 2.2, 2.35, 2.39, 2.40
    };
    /** Tolerance when matching a detected content aspect to a standard one (relative). */
    private static final double ASPECT_TOL = 0.03;

    /** Pixels within this many px are considered the same crop. */
    private static final int NEAR_TOL = 4;
    /** Consecutive agreeing raw crops required to commit a shrinking (smaller) crop. */
    private static final int CONTRACT_STABLE_FRAMES = 45;   // ~1.5s @ 30fps
    /** ...to commit an expanding (re-growing) crop. */
    private static final int EXPAND_STABLE_FRAMES = 30; // ~1s    @ 30fps

    /** Per-track debounce + a diagnostic snapshot of the last detection. */
    private static final class TrackState {
        ContentRect committed;
        ContentRect candidate;
        int candidateFrames;
        // Diagnostics for the debug readout.
        int dbgTopMean;
        int dbgBottomMean;
        int dbgLeftMean;
        int dbgRightMean;
        ContentRect dbgRawStrict;   // detection ignoring the stay-black hold
        boolean dbgHeld;            // the committed crop survived via the stay-black hold
    }

    /**
     * Concurrent map, because update and forget may run on different threads from debugSnapshot.
     */
    private static final Map<String, TrackState> states = new ConcurrentHashMap<>();

    /**
     * Returns the stable content crop for {@code trackId} by sampling the frame
     * pointed to by {@code dataPtr}. When {@code dataPtr} is 0 or dimensions are
     * non-positive the method returns a full-frame crop (no cropping).
     *
     * @param trackId track identifier keying the per-track debounce state
     * @param dataPtr pointer to an RGBA8888 frame buffer, or 0 to skip sampling
     * @param width   frame width in pixels
     * @param height  frame height in pixels
     * @return a (possibly full-frame) debounced content crop
     */
    public static ContentRect update(String trackId, long dataPtr, int width, int height) {
        // With a null pointer or an empty size there is nothing to read, so the result is an
        // uncropped rect with no state kept.
        if (dataPtr == 0 || width <= 0 || height <= 0) {
            return new ContentRect(0, 0, width, height, width, height);
        }
        // The buffer length is width*height*4 bytes, one RGBA8888 pixel per 4 bytes.
        return update(trackId,
                MemoryUtil.memByteBuffer(dataPtr, width * height * 4),
                width, height);
    }

    /**
     * Returns the stable content crop for {@code trackId} using the supplied RGBA
     * frame pixels. Buffer variant of {@link #update(String, long, int, int)}.
     *
     * @param trackId track identifier keying the per-track debounce state
     * @param rgba    RGBA8888 frame buffer, or {@code null} to skip sampling
     * @param width   frame width in pixels
     * @param height  frame height in pixels
     * @return a (possibly full-frame) debounced content crop
     */
    public static ContentRect update(String trackId, ByteBuffer rgba, int width, int height) {
        ContentRect full = new ContentRect(0, 0, width, height, width, height);
        if (rgba == null || width <= 0 || height <= 0) return full;

        return smooth(trackId, rgba, width, height, full);
    }

    /** Drops a track's debounce state (call when its display goes away). */
    public static void forget(String trackId) {
        states.remove(trackId);
    }

    // ------------------------------------------------------------------
    // Detection
    // ------------------------------------------------------------------

    private static int luma(ByteBuffer buf, int offset) {
        int r = buf.get(offset) & 0xFF;
        int g = buf.get(offset + 1) & 0xFF;
        int b = buf.get(offset + 2) & 0xFF;
        // Integer weights 77/150/29 sum to 256, so the shift by 8 keeps the result in 0..255.
        return (r * 77 + g * 150 + b * 29) >> 8; // cheap luma approx
    }

    /** Mean luminance of a sampled horizontal scanline. */
    private static int rowMean(ByteBuffer buf, int y, int width) {
        int base = y * width * 4;
        int sum = 0, n = 0;
        for (int x = 0; x < width; x += SAMPLE_STRIDE) {
            sum += luma(buf, base + x * 4);
            n++;
        }
        // An empty sample returns 255 (bright), so missing data never counts as a black bar.
        return n > 0 ? sum / n : 255;
    }

    /** Mean luminance of a sampled vertical column. */
    private static int colMean(ByteBuffer buf, int x, int width, int height) {
        int sum = 0, n = 0;
        for (int y = 0; y < height; y += SAMPLE_STRIDE) {
            sum += luma(buf, (y * width + x) * 4);
            n++;
        }
        return n > 0 ? sum / n : 255;
    }

    /** True when a sampled scanline reads as bar (black) at the given black threshold. */
    private static boolean rowBlack(ByteBuffer buf, int y, int width, int thresh) {
        return rowMean(buf, y, width) <= thresh;
    }

    /** True when a sampled column reads as bar (black) at the given black threshold. */
    private static boolean colBlack(ByteBuffer buf, int x, int width, int height, int thresh) {
        return colMean(buf, x, width, height) <= thresh;
    }

    /** Mean luminance over a band of rows [y0,y1), sampled. */
    private static int bandMeanRows(ByteBuffer buf, int width, int y0, int y1) {
        int sum = 0, n = 0;
        for (int y = y0; y < y1; y += SAMPLE_STRIDE) { sum += rowMean(buf, y, width); n++; }
        return n > 0 ? sum / n : 255;
    }

    /** Mean luminance over a band of columns [x0,x1), sampled. */
    private static int bandMeanCols(ByteBuffer buf, int width, int height, int x0, int x1) {
        int sum = 0, n = 0;
        for (int x = x0; x < x1; x += SAMPLE_STRIDE) { sum += colMean(buf, x, width, height); n++; }
        return n > 0 ? sum / n : 255;
    }

    /**
     * True only when every region OUTSIDE the given content rect is still dark at
     * the given threshold. Used to hold the committed crop when strict detection
     * would expand it but its framing bars are still dark.
     */
    private static boolean barsStillDark(ByteBuffer buf, int width, int height, ContentRect c, int thresh) {
        // A side is checked only when the rect has bars there; the bands then run from the edge to
        // the content and from the content to the frame edge.
        if (c.y() > 0
                && (bandMeanRows(buf, width, 0, c.y()) > thresh
                || bandMeanRows(buf, width, c.y() + c.h(), height) > thresh)) return false;
        if (c.x() > 0
                && (bandMeanCols(buf, width, height, 0, c.x()) > thresh
                || bandMeanCols(buf, width, height, c.x() + c.w(), width) > thresh)) return false;
        return true;
    }

    private static boolean isRecognizedAspect(double a) {
        for (double t : FILM_ASPECTS) {
            if (Math.abs(a - t) / t <= ASPECT_TOL) return true;
        }
        return false;
    }

    private static ContentRect detectRaw(ByteBuffer buf, int width, int height,
                                         ContentRect full, int thresh) {
        // Grow bars inward from each edge until a non-black scanline/column is hit.
        int top = 0;
        while (top < height && rowBlack(buf, top, width, thresh)) top++;
        int bottom = height - 1;
        while (bottom > top && rowBlack(buf, bottom, width, thresh)) bottom--;
        int left = 0;
        while (left < width && colBlack(buf, left, width, height, thresh)) left++;
        int right = width - 1;
        while (right > left && colBlack(buf, right, width, height, thresh)) right--;

        int topBar = top;
        int bottomBar = (height - 1) - bottom;
        int leftBar = left;
        int rightBar = (width - 1) - right;

        // Symmetry: top/bottom (and left/right) bars must be (nearly) equal widths.
        int vBar = (Math.abs(topBar - bottomBar) <= height * MAX_BAR_ASYMMETRY)
                ? Math.min(topBar, bottomBar) : 0;
        int hBar = (Math.abs(leftBar - rightBar) <= width * MAX_BAR_ASYMMETRY)
                ? Math.min(leftBar, rightBar) : 0;

        if (vBar == 0 && hBar == 0) return full;

        int cw = width - 2 * hBar;
        int ch = height - 2 * vBar;
        if (cw <= 0 || ch <= 0) return full;

        // Size gate: the crop must be a meaningful fraction of the frame.
        if (((double) cw * ch) / ((double) width * height) < MIN_CONTENT_FRACTION) return full;

        // Recognized-aspect gate: the content rect must be a standard film/video ratio.
        if (!isRecognizedAspect((double) cw / ch)) return full;

        return new ContentRect(hBar, vBar, cw, ch, width, height);
    }

    // ------------------------------------------------------------------
    // Temporal smoothing / debounce
    // ------------------------------------------------------------------

    private static boolean near(ContentRect a, ContentRect b) {
        if (a == null || b == null) return false;
        // Rects from different frame sizes never match, even with close coordinates.
        if (a.frameW() != b.frameW() || a.frameH() != b.frameH()) return false;
        return Math.abs(a.x() - b.x()) <= NEAR_TOL
                && Math.abs(a.y() - b.y()) <= NEAR_TOL
                && Math.abs(a.w() - b.w()) <= NEAR_TOL
                && Math.abs(a.h() - b.h()) <= NEAR_TOL;
    }

    /** True when {@code raw} is a superset of {@code base} (re-growing the crop). */
    private static boolean expands(ContentRect raw, ContentRect base) {
        return raw.x() <= base.x() && raw.y() <= base.y()
                && raw.x() + raw.w() >= base.x() + base.w()
                && raw.y() + raw.h() >= base.y() + base.h();
    }

    private static ContentRect smooth(String trackId, ByteBuffer buf,
                                      int width, int height, ContentRect full) {
        // A new track starts committed to full frame, so the first crop must still pass the
        // agreement count.
        TrackState st = states.computeIfAbsent(trackId, k -> {
            TrackState s = new TrackState();
            s.committed = full;
            return s;
        });

        // Reset state if the source dimensions changed.
        if (st.committed.frameW() != width || st.committed.frameH() != height) {
            st.committed = full;
            st.candidate = null;
            st.candidateFrames = 0;
        }

        // Two-threshold hysteresis: detect with the strict threshold; if that would
        // expand the committed crop but its bars are still dark at the looser stay
        // threshold, hold the committed crop instead.
        ContentRect rawStrict = detectRaw(buf, width, height, full, BLACK_MEAN_ENTER);
        ContentRect raw = rawStrict;
        boolean held = false;
        // Hold applies only while a crop is committed and strict detection would grow it; the
        // looser 48 threshold keeps a faint card inside the bars from undoing the crop.
        if (!st.committed.isFull() && expands(rawStrict, st.committed)
                && barsStillDark(buf, width, height, st.committed, BLACK_MEAN_STAY)) {
            raw = st.committed;
            held = true;
        }
        recordDebug(st, buf, width, height, rawStrict, held);

        // Raw matching the committed crop clears any pending candidate, so a run of agreeing
        // frames must be unbroken.
        if (near(raw, st.committed)) {
            st.candidate = null;
            st.candidateFrames = 0;
            return st.committed;
        }

        // A genuinely new crop. Expanding and shrinking need different agreement counts.
        int needed = expands(raw, st.committed) ? EXPAND_STABLE_FRAMES : CONTRACT_STABLE_FRAMES;

        // Every new candidate restarts the count at 1, so the crop only changes after that many
        // consecutive agreeing frames.
        if (near(raw, st.candidate)) {
            st.candidateFrames++;
        } else {
            st.candidate = raw;
            st.candidateFrames = 1;
        }
        if (st.candidateFrames >= needed) {
            st.committed = raw;
            st.candidate = null;
            st.candidateFrames = 0;
        }
        return st.committed;
    }

    // ------------------------------------------------------------------
    // Diagnostics
    // ------------------------------------------------------------------

    private static void recordDebug(TrackState st, ByteBuffer buf, int width, int height,
                                    ContentRect rawStrict, boolean held) {
        // Edge means are read at a fixed threshold-free level for the debug readout; they do not
        // affect detection.
        st.dbgTopMean = rowMean(buf, 0, width);
        st.dbgBottomMean = rowMean(buf, height - 1, width);
        st.dbgLeftMean = colMean(buf, 0, width, height);
        st.dbgRightMean = colMean(buf, width - 1, width, height);
        st.dbgRawStrict = rawStrict;
        st.dbgHeld = held;
    }

    /** Diagnostic readout for a track, or null if the track is untracked. */
    public static String debugSnapshot(String trackId) {
        TrackState st = states.get(trackId);
        if (st == null) return null;
        ContentRect c = st.committed;
        ContentRect r = st.dbgRawStrict;
        // A missing raw detection prints as -1 fields.
        return String.format("edgeMean[T%d B%d L%d R%d] committed=(%d,%d %dx%d) rawStrict=(%d,%d %dx%d) held=%b",
                st.dbgTopMean, st.dbgBottomMean, st.dbgLeftMean, st.dbgRightMean,
                c.x(), c.y(), c.w(), c.h(),
                r == null ? -1 : r.x(), r == null ? -1 : r.y(),
                r == null ? -1 : r.w(), r == null ? -1 : r.h(),
                st.dbgHeld);
    }
}
