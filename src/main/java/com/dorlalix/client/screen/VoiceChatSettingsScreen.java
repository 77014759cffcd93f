/*
 * Builds a column of voice-chat controls whose callbacks write each change straight to
 * DorlaLixClientConfig or VoiceClientManager. method_25426 lays them out from a fixed 300-pixel
 * width, split into two 148-pixel half columns with a 4-pixel gap, and steps y down 24 per row.
 * The gain slider's and threshold slider's enabled state comes from config values read once at
 * build time, so the auto-gain and activation toggles call method_41843 to rebuild. The device
 * buttons open VoiceDeviceSelectScreen with parallel name and id arrays. method_25393 compares the
 * mic button with VoiceClientManager and rebuilds when they differ.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.capture.MicDevice;
import com.dorlalix.client.capture.SpeakerDevice;
import com.dorlalix.client.compat.ScreenWidgets;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.voice.VoiceClientManager;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

/**
 * Compact modal for the local voice chat. Every option writes through
 * {@link DorlaLixClientConfig} as soon as it changes.
 */
public class VoiceChatSettingsScreen extends class_437
{
    /**
     * Screen that Done and method_25419 both return to.
     */
    private final class_437                                  parent;
    /**
     * Kept as a field so method_25393 can compare its value with the manager's mic state; it stays
     * null until method_25426 first runs.
     */
    private       class_5676<VoiceClientManager.MicState>    micButton;

    public VoiceChatSettingsScreen(final class_437 parent)
    {
        super(class_2561.method_43470("Voice Chat Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426()
    {
        final int w      = 300;
        final int gap    = 4;
        // half = (300 - 4) / 2 = 148, and right = left + 152, so two half-width controls plus the
        // gap span the same 300 pixels as a full-width row.
        final int half   = (w - gap) / 2;
        final int left   = field_22789 / 2 - w / 2;
        final int right  = left + half + gap;
        // The stack is 6 rows of 24, one of 28 and the 20-pixel Done button, 192 pixels in all,
        // with its top placed 104 above the middle; the floor of 34 keeps it below the title drawn
        // at y 14.
        int       y      = Math.max(34, field_22790 / 2 - 104);

        // Read once per build; these two values set the enabled state of the gain and threshold
        // sliders below.
        final boolean autoGain = DorlaLixClientConfig.isVoiceAutoGain();
        final String  activation = DorlaLixClientConfig.getVoiceActivationMode();

        // ── 1. Volume (0–200 %) ──
        method_37063(new VoiceSlider(
                left, y, w, 0F, 2F, DorlaLixClientConfig.getVoiceOutputVolume(),
                v -> class_2561.method_43470("Voice Chat Volume: " + Math.round(v * 100D) + "%"),
                v -> DorlaLixClientConfig.setVoiceOutputVolume((float) v)));
        y += 24;

        // ── 2. Gain (auto toggle + manual slider) ──
        method_37063(class_5676.method_32613(autoGain).method_32617(
                left, y, half, 20, class_2561.method_43470("Gain"),
                (btn, val) -> { DorlaLixClientConfig.setVoiceAutoGain(val); VoiceClientManager.applyDspChange(); method_41843(); }));
        // Range is -30 to 30 dB and the stored value is rounded to a whole dB, e.g. track 0.6
        // gives -30 + 0.6 * 60 = 6 dB.
        final VoiceSlider gainSlider = new VoiceSlider(
                right, y, half, -30F, 30F, DorlaLixClientConfig.getVoiceMicGainDb(),
                v -> class_2561.method_43470("Mic Gain: " + Math.round(v) + " dB"),
                v -> DorlaLixClientConfig.setVoiceMicGainDb((int) Math.round(v)));
        // The manual slider is enabled only while auto gain is off; because the Gain toggle calls
        // method_41843, this line is re-evaluated after every flip.
        gainSlider.field_22763 = !autoGain;
        method_37063(gainSlider);
        y += 24;

        // ── 3. DSP toggles (side by side) ──
        method_37063(class_5676.method_32613(DorlaLixClientConfig.isVoiceNoiseSuppression()).method_32617(
                left, y, half, 20, class_2561.method_43470("Noise Suppression"),
                (btn, val) -> { DorlaLixClientConfig.setVoiceNoiseSuppression(val); VoiceClientManager.applyDspChange(); }));
        // Both DSP toggles store the value first and then call VoiceClientManager.applyDspChange,
        // the same order the Gain toggle uses.
        method_37063(class_5676.method_32613(DorlaLixClientConfig.isVoiceAecEnabled()).method_32617(
                right, y, half, 20, class_2561.method_43470("Echo Cancellation"),
                (btn, val) -> { DorlaLixClientConfig.setVoiceAecEnabled(val); VoiceClientManager.applyDspChange(); }));
        y += 24;

        // ── 4. Activation ──
        method_37063(ScreenWidgets.cycleBuilder(VoiceChatSettingsScreen::activationLabel, activation)
                .method_32624("OPEN_MIC", "PUSH_TO_TALK", "VOICE_ACTIVATED")
                .method_32617(left, y, half, 20, class_2561.method_43470("Activation"),
                        (btn, val) -> { DorlaLixClientConfig.setVoiceActivationMode(val); method_41843(); }));

        // Voice routing: proximity (0) or stream-bound (1).
        final boolean streamBound = VoiceClientManager.getRoutingMode() == 1;
        // Routing is held by VoiceClientManager as a byte rather than in the config: false maps to
        // 0 (Proximity) and true to 1 (Stream).
        method_37063(ScreenWidgets.cycleBuilder(
                        b -> class_2561.method_43470(b ? "Stream" : "Proximity"), streamBound)
                .method_32624(Boolean.FALSE, Boolean.TRUE)
                .method_32617(right, y, half, 20, class_2561.method_43470("Voice mode"),
                        (btn, val) -> VoiceClientManager.setRoutingMode(
                                val ? (byte) 1
                                    : (byte) 0)));
        y += 24;

        // ── 5. Activation threshold (VOICE_ACTIVATED only) ──
        final VoiceSlider threshold = new VoiceSlider(
                left, y, w, -90F, 0F, DorlaLixClientConfig.getVoiceActivationThresholdDb(),
                v -> class_2561.method_43470("Activation Threshold: " + Math.round(v) + " dB"),
                v -> DorlaLixClientConfig.setVoiceActivationThresholdDb((int) Math.round(v)));
        // Enabled only for the VOICE_ACTIVATED mode; the Activation callback rebuilds the screen,
        // so changing the mode re-runs this check. Track 0.5 on the -90 to 0 range gives -45 dB.
        threshold.field_22763 = "VOICE_ACTIVATED".equals(activation);
        method_37063(threshold);
        y += 24;

        // ── 6. Mic kill switch (full width); disabled for under-13 players ──
        micButton = ScreenWidgets.<VoiceClientManager.MicState>cycleBuilder(s -> switch (s)
                                   {
                                       // The switch covers OFF, LIVE and MUTED, with LIVE shown as
                                       // ON; the button cycles through MicState.values() in
                                       // declared order.
                                       case OFF   -> class_2561.method_43470("OFF");
                                       case LIVE  -> class_2561.method_43470("ON");
                                       case MUTED -> class_2561.method_43470("MUTED");
                                   }, VoiceClientManager.getMicState())
                                   .method_32624(VoiceClientManager.MicState.values())
                                   .method_32617(left, y, w, 20, class_2561.method_43470("Microphone"),
                                           (btn, val) -> VoiceClientManager.setMicState(val));
        // Under-13 players still see the button and its current state, but it is disabled and
        // shows a translated tooltip instead.
        if (ConsentGate.isUnder13())
        {
            micButton.field_22763 = false;
            micButton.method_47400(class_7919.method_47407(
                    class_2561.method_43471("dorlalix.consent.under13_tooltip")));
        }
        method_37063(micButton);
        y += 24;

        // ── 7. Device selectors (side by side) ──
        method_37063(class_4185.method_46430(class_2561.method_43470("Select Microphone"), btn -> openMicSelect())
                .method_46434(left, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Select Speaker"), btn -> openSpeakerSelect())
                .method_46434(right, y, half, 20).method_46431());
        // Steps 28 instead of 24, leaving an extra 4 pixels above Done.
        y += 28;

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"),
                btn -> field_22787.method_1507(parent))
                             .method_46434(left, y, w, 20).method_46431());
    }

    /**
     * Any string other than the two named modes, OPEN_MIC included, is labelled Open Mic.
     */
    private static class_2561 activationLabel(final String mode)
    {
        return class_2561.method_43470(switch (mode)
        {
            case "PUSH_TO_TALK"   -> "Push-to-Talk";
            case "VOICE_ACTIVATED" -> "Voice Act.";
            default               -> "Open Mic";
        });
    }

    /**
     * Copies each device's name and id into arrays at the same index. The configured input device
     * gets the check mark, and the chosen id goes to VoiceClientManager.setMicDevice.
     */
    private void openMicSelect()
    {
        final MicDevice[] devs = VoiceClientManager.enumerateMics();
        final String[] names = new String[devs.length];
        final String[] ids   = new String[devs.length];
        for (int i = 0; i < devs.length; i++) { names[i] = devs[i].name(); ids[i] = devs[i].id(); }
        field_22787.method_1507(new VoiceDeviceSelectScreen(this, class_2561.method_43470("Select Microphone"),
                names, ids, DorlaLixClientConfig.getVoiceInputDevice(), VoiceClientManager::setMicDevice));
    }

    private void openSpeakerSelect()
    {
        final SpeakerDevice[] devs = VoiceClientManager.enumerateSpeakers();
        final String[] names = new String[devs.length];
        final String[] ids   = new String[devs.length];
        // Speakers use mixerId as the id passed to setSpeakerDevice and compared with the
        // configured output device.
        for (int i = 0; i < devs.length; i++) { names[i] = devs[i].name(); ids[i] = devs[i].mixerId(); }
        field_22787.method_1507(new VoiceDeviceSelectScreen(this, class_2561.method_43470("Select Speaker"),
                names, ids, DorlaLixClientConfig.getVoiceOutputDevice(), VoiceClientManager::setSpeakerDevice));
    }

    /** Keeps the mic button honest when the state flips outside the widget. */
    @Override
    public void method_25393()
    {
        super.method_25393();
        // The null check covers calls before the first build. Since a rebuild creates the button
        // from the current state, it fires once per outside change, not every tick.
        if (micButton != null && micButton.method_32603() != VoiceClientManager.getMicState())
        {
            method_41843();
        }
    }

    @Override
    public void method_25394(final class_332 g, final int mx, final int my, final float delta)
    {
        super.method_25394(g, mx, my, delta);
        // Title centred at y 14, above the clamped top of the control stack.
        g.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
    }

    @Override
    public void method_25419()
    {
        // Escape goes back to the parent instead of closing all screens.
        field_22787.method_1507(parent);
    }

    /** Slider that maps its 0–1 track onto a [min,max] range and applies each change. */
    private static final class VoiceSlider extends class_357
    {
        /**
         * Bounds of the value range that the 0–1 track is mapped onto.
         */
        private final float           min;
        private final float           max;
        private final DoubleFunction<class_2561> label;
        private final DoubleConsumer  onApply;

        VoiceSlider(final int x, final int y, final int w,
                    final float min, final float max, final double current,
                    final DoubleFunction<class_2561> label, final DoubleConsumer onApply)
        {
            // The starting track position is (current - min) / (max - min); for example, volume
            // 1.0 on the 0 to 2 range starts at 0.5.
            super(x, y, w, 20, class_2561.method_43473(),
                    (current - min) / (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            this.onApply = onApply;
            // The message starts empty, so it is filled in from the label function here.
            this.method_25346();
        }

        private double actual()
        {
            // Linear mapping, e.g. gain track 0.25 gives -30 + 0.25 * 60 = -15.
            return min + this.field_22753 * (max - min);
        }

        @Override protected void method_25346()
        {
            this.method_25355(label.apply(actual()));
        }

        @Override protected void method_25344()
        {
            // Passes the unrounded value; any rounding happens in the caller's lambda.
            onApply.accept(actual());
        }
    }
}
