package com.dorlalix.voice;

import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.LinuxNativeLib;
import com.dorlalix.client.capture.MicDevice;
import com.dorlalix.client.capture.SpeakerDevice;
import com.dorlalix.client.voice.MicTransmitter;
import com.dorlalix.client.voice.VoiceClientManager;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The capture and sink paths on a machine with no audio device and no native capture bundle. */
class CaptureWithoutDevicesTest {

    @Test
    void voiceSettingsListOnlyTheDefaultsAndStartingTheMicReportsTheFailure() {
        assumeTrue(AudioSystem.getMixerInfo().length == 0, "this machine has audio devices");
        assertFalse(LinuxNativeLib.available());

        MicDevice[] mics = VoiceClientManager.enumerateMics();
        assertEquals(1, mics.length);
        assertEquals("Default", mics[0].name());
        assertEquals("", mics[0].id());
        SpeakerDevice[] speakers = VoiceClientManager.enumerateSpeakers();
        assertEquals(1, speakers.length);
        assertEquals("Default", speakers[0].name());

        MicTransmitter mic = new MicTransmitter((seq, opus) -> fail("no frame can be captured"));
        mic.start();
        // The sound system opens no line, so no first frame ever arrives.
        CaptureStartResult result = mic.awaitStarted(1000);
        mic.stop();
        assertFalse(result.success());
        assertEquals(CaptureFailureReason.UNKNOWN, result.reason());
        assertEquals("mic first frame not received within 1000 ms", result.details());
    }
}
