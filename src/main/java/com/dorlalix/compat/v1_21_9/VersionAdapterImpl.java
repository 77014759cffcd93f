/*
 * Implements the version adapter for the v1_21_9 package. createId delegates to
 * class_2960.method_60655, and display block state is written to and read from a view object under
 * fixed string keys. Save and load must use the same key names, because load looks each value up
 * by key and falls back to a default when it is missing. Load also repairs out-of-range values: it
 * raises sizes to at least 1, resets low brightness or zero opacity to 1.0, and clamps the offsets
 * and pitch before calling the directSet setters.
 */
package com.dorlalix.compat.v1_21_9;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_2338;
import net.minecraft.class_2960;

public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public class_2960 createId(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        // Any output that is not a class_11372 makes this cast throw ClassCastException.
        class_11372 view = (class_11372) output;

        // Leaving the key out for an unbound display is what load later reads as a null track.
        if (be.getBoundTrackId() != null) {
            view.method_71469("BoundTrackId", be.getBoundTrackId());
        }

        // The master position is stored as three separate ints; getMasterPos() must not return
        // null here, or the first coordinate read throws.
        class_2338 master = be.getMasterPos();
        view.method_71465("MasterX", master.method_10263());
        view.method_71465("MasterY", master.method_10264());
        view.method_71465("MasterZ", master.method_10260());
        view.method_71465("DisplayWidth", be.getDisplayWidth());
        view.method_71465("DisplayHeight", be.getDisplayHeight());
        view.method_71464("Brightness", be.getBrightness());
        view.method_71464("Opacity", be.getOpacity());
        view.method_71469("AudioMode", be.getAudioMode().name());
        view.method_71472("AutoConnect", be.isAutoConnect());
        view.method_71472("AutoCrop", be.isAutoCrop());
        view.method_71465("Rotation", be.getRotation());
        view.method_71465("ProjectionDistance", be.getProjectionDistance());
        view.method_71465("HorizontalOffset", be.getHorizontalOffset());
        view.method_71465("VerticalOffset", be.getVerticalOffset());
        view.method_71465("ProjectionFine", be.getProjectionFine());
        view.method_71465("HorizontalFine", be.getHorizontalFine());
        view.method_71465("VerticalFine", be.getVerticalFine());
        view.method_71465("Pitch", be.getPitch());
    }

    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        // Any input that is not a class_11368 makes this cast throw ClassCastException.
        class_11368 view = (class_11368) input;

        // An absent key means unbound, so a sync after an unbinding clears the client copy's track.
        be.directSetBoundTrackId(view.method_71441("BoundTrackId").orElse(null));

        // The position is rebuilt only when MasterX exists, and a missing MasterY or MasterZ then
        // reads as 0, so MasterX 10 alone gives (10, 0, 0). Without MasterX the entity keeps its
        // current master position.
        view.method_71439("MasterX").ifPresent(mx -> {
            int my = view.method_71424("MasterY", 0);
            int mz = view.method_71424("MasterZ", 0);
            be.directSetMasterPos(new class_2338(mx, my, mz));
        });

        // The defaults are 5 by 3, and zero or negative sizes become 1, so a saved width of -2
        // loads as 1.
        int w = view.method_71424("DisplayWidth", 5);
        int h = view.method_71424("DisplayHeight", 3);
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);

        // Brightness below 0.5 and non-positive opacity fall back to full (1.0).
        float brightness = view.method_71423("Brightness", 1.0f);
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);
        float opacity = view.method_71423("Opacity", 1.0f);
        if (opacity <= 0.0f) opacity = 1.0f;
        be.directSetOpacity(opacity);

        // An absent key leaves the current mode untouched, while a name that matches no AudioMode
        // constant falls back to POSITIONAL.
        view.method_71441("AudioMode").ifPresent(mode -> {
            try {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(mode));
            } catch (IllegalArgumentException ignored) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        });

        // Missing flags default to true, so data without these keys loads with both enabled.
        be.directSetAutoConnect(view.method_71433("AutoConnect", true));
        be.directSetAutoCrop(view.method_71433("AutoCrop", true));

        // Clamp the stored adjust values to their allowed ranges.
        be.directSetRotation(view.method_71424("Rotation", 0));
        be.directSetProjectionDistance(Math.clamp(view.method_71424("ProjectionDistance", 1), -16, 16));
        be.directSetHorizontalOffset(Math.clamp(view.method_71424("HorizontalOffset", 0), -16, 16));
        be.directSetVerticalOffset(Math.clamp(view.method_71424("VerticalOffset", 0), -16, 16));
        be.directSetProjectionFine(Math.clamp(view.method_71424("ProjectionFine", 0), -15, 15));
        be.directSetHorizontalFine(Math.clamp(view.method_71424("HorizontalFine", 0), -15, 15));
        be.directSetVerticalFine(Math.clamp(view.method_71424("VerticalFine", 0), -15, 15));
        // Pitch is kept within -90..90, so a stored 120 loads as 90 and -100 loads as -90.
        be.directSetPitch(Math.clamp(view.method_71424("Pitch", 0), -90, 90));
    }
}
