package com.dorlalix.block;

/**
 * Pure conversion helpers from the block's stored integer + fine offsets to
 * floating-point block units. A fine step is one sixteenth of a block.
 */
public final class DisplayGeometry {
    /** Fine steps per block. */
    public static final float PIXELS_PER_BLOCK = 16f;

    private DisplayGeometry() {}

    /** Horizontal offset in blocks (integer + fine/16). */
    public static float horizontalOffset(DisplayBlockEntity be) {
        // Fine is divided as float, so 2 blocks plus fine 8 gives 2.5; a negative fine step
        // subtracts, e.g. 1 and -4 gives 0.75.
        return be.getHorizontalOffset() + be.getHorizontalFine() / PIXELS_PER_BLOCK;
    }

    /** Vertical offset in blocks (integer + fine/16). */
    public static float verticalOffset(DisplayBlockEntity be) {
        return be.getVerticalOffset() + be.getVerticalFine() / PIXELS_PER_BLOCK;
    }

    /** Projection distance in blocks (integer + fine/16). */
    public static float projectionDistance(DisplayBlockEntity be) {
        // Same rule as the offsets: distance 1 with fine 4 yields 1.25 blocks.
        return be.getProjectionDistance() + be.getProjectionFine() / PIXELS_PER_BLOCK;
    }
}
