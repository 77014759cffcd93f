package com.dorlalix.block;

import com.dorlalix.client.render.DisplayBlockRenderState;
import com.dorlalix.client.render.DisplayBlockRenderer;
import com.dorlalix.client.render.LetterboxDetector;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A display block entity saved and loaded through the version adapter, and drawn with a crop. */
class DisplayBlockDataTest {

    private static DisplayBlockEntity entity() {
        return new DisplayBlockEntity(new class_2338(1, 2, 3), null);
    }

    @Test
    void savedEntityLoadsWithTheSameValues() {
        // Every field is set away from its default so a lost or swapped key shows up in the loaded
        // copy.
        DisplayBlockEntity saved = entity();
        saved.bindStream("track-7");
        saved.setDisplaySize(8, 4);
        saved.setBrightness(0.75f);
        saved.setOpacity(0.4f);
        saved.setAudioMode(DisplayBlockEntity.AudioMode.MUTED);
        saved.setAutoCrop(false);
        saved.setRotation(90);
        saved.setPitch(30);
        saved.setProjectionDistance(-5);
        saved.setHorizontalOffset(3);
        saved.setVerticalOffset(-2);
        saved.setProjectionFine(4);
        saved.setHorizontalFine(-6);
        saved.setVerticalFine(7);
        Map<String, Object> data = new HashMap<>();
        // The adapter writes into a plain map, and the same map is read back below.
        DorlaLixVersionAdapter.INSTANCE.saveDisplayBlockData(saved, new class_11372(data));

        // A different position, so the master position of 1 2 3 can only come from the saved data.
        DisplayBlockEntity loaded = new DisplayBlockEntity(new class_2338(9, 9, 9), null);
        DorlaLixVersionAdapter.INSTANCE.loadDisplayBlockData(loaded, new class_11368(data));
        assertEquals("track-7", loaded.getBoundTrackId());
        assertEquals(new class_2338(1, 2, 3), loaded.getMasterPos());
        assertEquals(8, loaded.getDisplayWidth());
        assertEquals(4, loaded.getDisplayHeight());
        assertEquals(0.75f, loaded.getBrightness());
        assertEquals(0.4f, loaded.getOpacity());
        assertEquals(DisplayBlockEntity.AudioMode.MUTED, loaded.getAudioMode());
        assertFalse(loaded.isAutoCrop());
        assertEquals(90, loaded.getRotation());
        assertEquals(30, loaded.getPitch());
        assertEquals(-5, loaded.getProjectionDistance());
        assertEquals(3, loaded.getHorizontalOffset());
        assertEquals(-2, loaded.getVerticalOffset());
        assertEquals(4, loaded.getProjectionFine());
        assertEquals(-6, loaded.getHorizontalFine());
        assertEquals(7, loaded.getVerticalFine());
    }

    @Test
    void loadClampsStoredValuesAsTheAdapterSays() {
        DisplayBlockEntity loaded = entity();
        // MasterY and MasterZ are absent and load as 0. Width 0 and height -3 rise to 1.
        // Brightness 0.3 and opacity 0 fall back to 1.0. An unknown audio mode becomes POSITIONAL.
        // Distance 40 and offset -40 clamp to 16 and -16, VerticalFine -20 to -15 and Pitch 120 to
        // 90.
        DorlaLixVersionAdapter.INSTANCE.loadDisplayBlockData(loaded, new class_11368(Map.of(
                "MasterX", 5,
                "DisplayWidth", 0, "DisplayHeight", -3,
                "Brightness", 0.3f, "Opacity", 0.0f,
                "AudioMode", "NO_SUCH_MODE",
                "ProjectionDistance", 40, "HorizontalOffset", -40,
                "VerticalFine", -20, "Pitch", 120)));
        assertEquals(new class_2338(5, 0, 0), loaded.getMasterPos());
        assertEquals(1, loaded.getDisplayWidth());
        assertEquals(1, loaded.getDisplayHeight());
        assertEquals(1.0f, loaded.getBrightness(), "below 0.5 falls back to full");
        assertEquals(1.0f, loaded.getOpacity());
        assertEquals(DisplayBlockEntity.AudioMode.POSITIONAL, loaded.getAudioMode());
        assertEquals(16, loaded.getProjectionDistance());
        assertEquals(-16, loaded.getHorizontalOffset());
        assertEquals(-15, loaded.getVerticalFine());
        assertEquals(90, loaded.getPitch());
        assertTrue(loaded.isAutoConnect(), "a missing flag defaults to on");
    }

    @Test
    void autoCropFitsContentNarrowerThanTheDisplayInsideIt() {
        DisplayBlockEntity entity = entity();
        entity.bindStream("track-crop");
        entity.setDisplaySize(8, 3);
        entity.setAutoCrop(true);
        // 4:3 content between side bars of a 16:9 frame, on an 8:3 display.
        StreamTextureManager.setContentRect("track-crop", new LetterboxDetector.ContentRect(240, 0, 1440, 1080, 1920, 1080));
        DisplayBlockRenderer renderer = new DisplayBlockRenderer(null);
        DisplayBlockRenderState state = renderer.method_74335();
        renderer.method_74331(entity, state, 0f, null, null);
        assertEquals(0f, state.quadY0, 1e-4f);
        assertEquals(3f, state.quadY1, 1e-4f);
        assertEquals(2f, state.quadX0, 1e-4f);
        assertEquals(6f, state.quadX1, 1e-4f);
    }
}
