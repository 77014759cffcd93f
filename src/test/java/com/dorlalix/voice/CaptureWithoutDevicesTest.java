package com.dorlalix.voice;

import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.JavaCvWebcamCapture;
import com.dorlalix.client.capture.LinuxNativeLib;
import com.dorlalix.client.capture.MicDevice;
import com.dorlalix.client.capture.SpeakerDevice;
import com.dorlalix.client.voice.MicTransmitter;
import com.dorlalix.client.voice.VoiceClientManager;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioSystem;

import org.bytedeco.javacv.Frame;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The capture and sink paths on a machine with no audio device and no native capture bundle. */
class CaptureWithoutDevicesTest {

    @Test
    void voiceSettingsListOnlyTheDefaultsAndStartingTheMicReportsTheFailure() {
        // Skipped unless the machine has no audio mixers, since the defaults-only lists rest on
        // that.
        assumeTrue(AudioSystem.getMixerInfo().length == 0, "this machine has audio devices");
        assertFalse(LinuxNativeLib.available());

        MicDevice[] mics = VoiceClientManager.enumerateMics();
        assertEquals(1, mics.length);
        assertEquals("Default", mics[0].name());
        // The default mic carries an empty id.
        assertEquals("", mics[0].id());
        SpeakerDevice[] speakers = VoiceClientManager.enumerateSpeakers();
        assertEquals(1, speakers.length);
        assertEquals("Default", speakers[0].name());

        // The callback fails the test if a frame is ever delivered.
        MicTransmitter mic = new MicTransmitter((seq, opus) -> fail("no frame can be captured"));
        mic.start();
        // The sound system opens no line, so no first frame ever arrives.
        CaptureStartResult result = mic.awaitStarted(1000);
        mic.stop();
        assertFalse(result.success());
        assertEquals(CaptureFailureReason.UNKNOWN, result.reason());
        // The details name the 1000 ms wait passed to awaitStarted.
        assertEquals("mic first frame not received within 1000 ms", result.details());
    }

    @Test
    void aWebcamFrameWhoseSizeShowsFourBytesPerPixelIsReadAtFourBytesARow() throws Exception {
        // 8x2 pixels of BGRA while the metadata stride says 3 bytes per pixel.
        Frame frame = new Frame();
        // 8 x 2 pixels at 4 bytes each is the 64-byte buffer, while stride 24 (8 x 3) would
        // suggest only 48 bytes. The reader has to take 32 bytes per row and drop the fourth byte,
        // giving 48 BGR bytes.
        frame.imageWidth = 8;
        frame.imageHeight = 2;
        frame.imageStride = 24;
        frame.imageChannels = 3;
        ByteBuffer bgra = ByteBuffer.allocate(64);
        byte[] expected = new byte[48];
        for (int i = 0; i < 16; i++) {
            bgra.put((byte) i).put((byte) (i + 100)).put((byte) (i + 200)).put((byte) 255);
            expected[i * 3] = (byte) i;
            expected[i * 3 + 1] = (byte) (i + 100);
            expected[i * 3 + 2] = (byte) (i + 200);
        }
        frame.image = new Buffer[]{ bgra };

        // frameToBgr is private and reached by name, so renaming it or changing its parameter
        // breaks this test.
        Method frameToBgr = JavaCvWebcamCapture.class.getDeclaredMethod("frameToBgr", Frame.class);
        frameToBgr.setAccessible(true);
        assertArrayEquals(expected, (byte[]) frameToBgr.invoke(new JavaCvWebcamCapture(), frame));
    }
}
