package com.dorlalix.client.capture;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

/**
 * Minimal JNA binding for {@code SetWindowDisplayAffinity} from user32.dll.
 *
 * <p>Used by {@link WindowsCaptureWindowExclusion} to mark the game window
 * as excluded from screen capture.
 */
public interface User32Ex extends Library {
    /** Match {@code WDA_NONE} from {@code winuser.h} (Windows SDK). */
    int WDA_NONE = 0x00000000;

    /** Match {@code WDA_MONITOR} from {@code winuser.h}. */
    int WDA_MONITOR = 0x00000001;

    /** Match {@code WDA_EXCLUDEFROMCAPTURE} from {@code winuser.h}. */
    int WDA_EXCLUDEFROMCAPTURE = 0x00000011;

    /**
     * Loaded when the interface initialises; on a system without user32 that first use throws.
     */
    User32Ex INSTANCE = Native.load("user32", User32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * Returns false when the call fails.
     */
    boolean SetWindowDisplayAffinity(WinDef.HWND hwnd, int affinity);
}
