package com.dorlalix.client.capture;

/**
 * A capturable display as reported by a {@link ScreenCapture} backend.
 *
 * @param index  0-based position in the backend's monitor list
 * @param name   human-readable name shown in the picker
 * @param x      left edge in virtual-desktop coordinates
 * @param y      top edge in virtual-desktop coordinates
 * @param width  width in pixels
 * @param height height in pixels
 */
public record MonitorInfo(int index, String name, int x, int y, int width, int height) {}
