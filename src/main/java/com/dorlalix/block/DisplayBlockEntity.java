package com.dorlalix.block;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Block entity holding configuration state for a Display Block:
 * the stream binding, display settings, and multi-block master position.
 */
public class DisplayBlockEntity extends class_2586 {

    /**
     * Written to the sync tag by name(), so renaming a constant changes the value written there.
     */
    public enum AudioMode {
        POSITIONAL,
        GLOBAL,
        MUTED
    }

    // --- Stream binding ---
    private String boundTrackId = null;
    /**
     * Starts as the entity's own position, so isMaster() is true until another master is set. The
     * sync tag reads its coordinates unconditionally, so it must not be null.
     */
    private class_2338 masterPos;

    // --- Display settings ---
    private int displayWidth = 5;
    /**
     * The defaults of 5 by 3 lie inside the 1–50 range that setDisplaySize enforces.
     */
    private int displayHeight = 3;
    private float brightness = 1.0f;
    private float opacity = 1.0f;
    private AudioMode audioMode = AudioMode.POSITIONAL;
    private boolean autoConnect = true;
    private boolean autoCrop = true;

    // --- Display positioning ---
    /** Rotation about the face normal in 90° steps. */
    private int rotation = 0; // 0, 90, 180, 270
    /** Projection distance and offsets in coordinate units. */
    private int projectionDistance = 1;
    private int horizontalOffset = 0;
    private int verticalOffset = 0;
    /**
     * Screen tilt in degrees about the horizontal axis. Range: -90° to +90°.
     * Values are snapped to 15° increments.
     */
    private int pitch = 0;
    /** Fine-adjust values for each axis. 0 = no adjustment. */
    private int projectionFine = 0;
    /**
     * The fine-adjust setters clamp to -15..15, while the coarse distance and offsets use -16..16.
     */
    private int horizontalFine = 0;
    private int verticalFine = 0;

    public DisplayBlockEntity(class_2338 pos, class_2680 state) {
        super(DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY, pos, state);
        this.masterPos = pos; // Single block — self is master
    }

    /**
     * Constructor for subclasses registered to different block entity types.
     */
    DisplayBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
        // Subclass entities also start as their own master.
        this.masterPos = pos;
    }

    /** Returns the bound stream track ID. */
    public String getBoundTrackId() { return boundTrackId; }

    /** Returns whether this block is the master of its multi-block group. */
    public boolean isMaster() { return field_11867.equals(masterPos); }

    /** Returns the master block position. */
    public class_2338 getMasterPos() { return masterPos; }

    /** Returns the playback display width in blocks. */
    public int getDisplayWidth() { return displayWidth; }

    /** Returns the playback display height in blocks. */
    public int getDisplayHeight() { return displayHeight; }

    /** Returns the audio output mode. */
    public AudioMode getAudioMode() { return audioMode; }

    /** Returns whether this display auto-connects to stream sources. */
    public boolean isAutoConnect() { return autoConnect; }

    /** Returns whether auto-crop is enabled. */
    public boolean isAutoCrop() { return autoCrop; }

    /** Rotation about the face normal in 90° steps (0, 90, 180, 270). */
    public int getRotation() { return rotation; }
    /** Projection distance in coordinate units. */
    public int getProjectionDistance() { return projectionDistance; }
    /** Horizontal offset in coordinate units. */
    public int getHorizontalOffset() { return horizontalOffset; }
    /** Vertical offset in coordinate units. */
    public int getVerticalOffset() { return verticalOffset; }
    /** Screen tilt in degrees about the horizontal axis (-90 to +90). */
    public int getPitch() { return pitch; }

    /** Returns the brightness stored in block-entity state (0.5 – 1.0). */
    public float getBrightness() { return brightness; }

    /** Returns the opacity stored in block-entity state (0.0 – 1.0). */
    public float getOpacity() { return opacity; }

    /** Fine adjustment for projection distance. */
    public int getProjectionFine() { return projectionFine; }
    /** Fine adjustment for horizontal offset. */
    public int getHorizontalFine() { return horizontalFine; }
    /** Fine adjustment for vertical offset. */
    public int getVerticalFine() { return verticalFine; }

    /**
     * Binds the display block to a stream track ID and marks the block entity dirty.
     */
    public void bindStream(String trackId) {
        // A null track ID leaves the block unbound; the sync tag then omits BoundTrackId.
        this.boundTrackId = trackId;
        method_5431();
    }

    /**
     * Sets the display dimensions (1–50 blocks).
     */
    public void setDisplaySize(int width, int height) {
        // Each axis is clamped on its own: setDisplaySize(0, 80) stores 1 by 50.
        this.displayWidth = Math.clamp(width, 1, 50);
        this.displayHeight = Math.clamp(height, 1, 50);
        method_5431();
    }

    /**
     * Sets visual brightness (0.5–1.0).
     */
    public void setBrightness(float brightness) {
        // 0.5 is the lower bound, so this setter never stores a brightness below half.
        this.brightness = Math.clamp(brightness, 0.5f, 1.0f);
        method_5431();
    }

    /**
     * Sets the opacity of the projected video (0.0–1.0).
     */
    public void setOpacity(float opacity) {
        this.opacity = Math.clamp(opacity, 0.0f, 1.0f);
        method_5431();
    }

    /**
     * Sets the audio output mode.
     */
    public void setAudioMode(AudioMode mode) {
        this.audioMode = mode;
        method_5431();
    }

    /**
     * Sets rotation about the face normal. Snapped to nearest 90° (0, 90, 180, 270).
     */
    public void setRotation(int degrees) {
        // Rounds to the nearest quarter turn, then folds negatives into 0–359. 135 gives 180, -90
        // gives 270, 450 gives 90, and -45 gives 0 because Math.round rounds halves up.
        this.rotation = ((Math.round(degrees / 90.0f) % 4) * 90 + 360) % 360;
        method_5431();
    }

    /**
     * Sets projection distance (-16 to 16).
     */
    public void setProjectionDistance(int distance) {
        this.projectionDistance = Math.clamp(distance, -16, 16);
        method_5431();
    }

    /**
     * Sets horizontal offset (-16 to 16).
     */
    public void setHorizontalOffset(int offset) {
        this.horizontalOffset = Math.clamp(offset, -16, 16);
        method_5431();
    }

    /**
     * Sets vertical offset (-16 to 16).
     */
    public void setVerticalOffset(int offset) {
        this.verticalOffset = Math.clamp(offset, -16, 16);
        method_5431();
    }

    /**
     * Sets fine-adjust projection distance. 0 = no adjustment.
     */
    public void setProjectionFine(int fine) {
        this.projectionFine = Math.clamp(fine, -15, 15);
        method_5431();
    }

    /**
     * Sets fine-adjust horizontal offset. 0 = no adjustment.
     */
    public void setHorizontalFine(int fine) {
        this.horizontalFine = Math.clamp(fine, -15, 15);
        method_5431();
    }

    /**
     * Sets fine-adjust vertical offset. 0 = no adjustment.
     */
    public void setVerticalFine(int fine) {
        this.verticalFine = Math.clamp(fine, -15, 15);
        method_5431();
    }

    /** Toggles auto-connect. */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        method_5431();
    }

    /** Toggles auto-crop. */
    public void setAutoCrop(boolean autoCrop) {
        this.autoCrop = autoCrop;
        method_5431();
    }

    /**
     * Sets screen tilt in degrees about the horizontal axis.
     * Clamped to -90°..+90° and snapped to 15° increments.
     */
    public void setPitch(int degrees) {
        // Clamping first keeps the snapped result inside -90..90, since 90 is a multiple of 15. 40
        // gives 45 and -37 gives -30.
        int clamped = Math.clamp(degrees, -90, 90);
        this.pitch = Math.round(clamped / 15.0f) * 15;
        method_5431();
    }

    /** Sets the master block position. */
    public void setMasterPos(class_2338 pos) {
        this.masterPos = pos;
        method_5431();
    }

    /** On the server, schedules a block tick if the block is marked as streaming. */
    @Override
    public void method_31662(class_1937 level) {
        super.method_31662(level);
        if (!level.method_8608()) {
            class_2680 state = method_11010();
            if (state.method_11654(DisplayBlock.STREAMING)) {
                level.method_64310(this.field_11867, state.method_26204(), 1);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Direct field setters — set fields without calling method_5431().
    // -----------------------------------------------------------------------

    public void directSetBoundTrackId(String trackId) {
        // Unlike the public setters, these apply no clamping or snapping, so callers must pass
        // values that are already in range.
        this.boundTrackId = trackId;
    }

    public void directSetMasterPos(class_2338 pos) {
        this.masterPos = pos;
    }

    public void directSetDisplayWidth(int w) {
        this.displayWidth = w;
    }

    public void directSetDisplayHeight(int h) {
        this.displayHeight = h;
    }

    public void directSetBrightness(float b) {
        this.brightness = b;
    }

    public void directSetOpacity(float o) {
        this.opacity = o;
    }

    public void directSetAudioMode(AudioMode mode) {
        this.audioMode = mode;
    }

    public void directSetAutoConnect(boolean ac) {
        this.autoConnect = ac;
    }

    public void directSetAutoCrop(boolean ac) {
        this.autoCrop = ac;
    }

    public void directSetRotation(int r) {
        // Stored as given: a value other than 0, 90, 180 or 270 is returned unchanged by
        // getRotation().
        this.rotation = r;
    }

    public void directSetProjectionDistance(int d) {
        this.projectionDistance = d;
    }

    public void directSetHorizontalOffset(int o) {
        this.horizontalOffset = o;
    }

    public void directSetVerticalOffset(int o) {
        this.verticalOffset = o;
    }

    public void directSetPitch(int p) {
        // Stored as given, without the -90..90 clamp or the 15° snapping of setPitch.
        this.pitch = p;
    }

    public void directSetProjectionFine(int f) {
        this.projectionFine = f;
    }

    public void directSetHorizontalFine(int f) {
        this.horizontalFine = f;
    }

    public void directSetVerticalFine(int f) {
        this.verticalFine = f;
    }

    // -----------------------------------------------------------------------
    // Version-adapted NBT serialization
    // -----------------------------------------------------------------------

    @Override
    protected void method_11007(class_11372 output) {
        super.method_11007(output);
        // The fields are written by the version adapter after the base data.
        DorlaLixVersionAdapter.INSTANCE.saveDisplayBlockData(this, output);
    }

    @Override
    protected void method_11014(class_11368 input) {
        super.method_11014(input);
        // The base data is read first; the version adapter then fills this entity's fields.
        DorlaLixVersionAdapter.INSTANCE.loadDisplayBlockData(this, input);
    }

    // Sync support
    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // Carries the binding, the master position and the display settings, the offsets and their
        // three fine-adjust values included; an unbound block omits BoundTrackId.
        class_2487 tag = super.method_16887(registries);
        if (boundTrackId != null) {
            tag.method_10582("BoundTrackId", boundTrackId);
        }
        tag.method_10569("MasterX", masterPos.method_10263());
        tag.method_10569("MasterY", masterPos.method_10264());
        tag.method_10569("MasterZ", masterPos.method_10260());
        tag.method_10569("DisplayWidth", displayWidth);
        tag.method_10569("DisplayHeight", displayHeight);
        tag.method_10548("Brightness", brightness);
        tag.method_10548("Opacity", opacity);
        tag.method_10582("AudioMode", audioMode.name());
        tag.method_10556("AutoConnect", autoConnect);
        tag.method_10556("AutoCrop", autoCrop);
        tag.method_10569("Rotation", rotation);
        tag.method_10569("ProjectionDistance", projectionDistance);
        tag.method_10569("HorizontalOffset", horizontalOffset);
        tag.method_10569("VerticalOffset", verticalOffset);
        tag.method_10569("ProjectionFine", projectionFine);
        tag.method_10569("HorizontalFine", horizontalFine);
        tag.method_10569("VerticalFine", verticalFine);
        tag.method_10569("Pitch", pitch);
        return tag;
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }
}
