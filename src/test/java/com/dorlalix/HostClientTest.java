package com.dorlalix;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The client half as a player drives it in the host: start, join, the menu and its screens, leave. */
class HostClientTest {

    private static void assertHas(String text, String part) {
        // The message includes the whole text searched, so a failure shows what was actually
        // produced.
        assertTrue(text.contains(part), "no \"" + part + "\" in:\n" + text);
    }

    @Test
    void clientStartWritesItsConfigAndANewerReleaseGivesTheToastAndTheJoinChatLine() throws Exception {
        // Passing --latest-version 0.13.0 makes a newer release known to the client, which
        // triggers both the toast and the join chat line.
        HostRun run = HostRun.run("""
                tick 20
                join
                tick
                stop
                """, "--latest-version", "0.13.0");
        assertHas(run.out, "[toast] DorlaLix update available: 0.13.0");
        // The chat line must come after the handshake response, not merely somewhere in the
        // output.
        assertHas(run.after("HandshakeResponseS2C"), "[chat] [DorlaLix] Update available: 0.13.0");
        // The cached version must be written into the client config as well as shown.
        assertHas(run.clientConfig(), "\"cachedLatestVersion\": \"0.13.0\"");
    }

    @Test
    void unlicensedServerAnswersTheHandshakeAndTheMenuKeyShowsTheTrialExpiredScreenUntilLeave() throws Exception {
        HostRun run = HostRun.run("""
                tick 20
                join
                tick
                key key.dorlalix.open_menu
                tick
                screen
                click Back
                screen
                leave
                join vanilla
                tick
                key key.dorlalix.open_menu
                tick
                screen
                stop
                """);
        // No --latest-version is passed here, so no update toast may appear.
        assertFalse(run.out.contains("[toast]"), "the stand-in's latest version is this one");
        assertHas(run.out, "licenseValid=false, message=DorlaLix is not currently licensed on this server.");
        String expired = run.after("[screen] DorlaLix — license not active");
        // This text must match DorlaLixConstants.ACTIVATE_URL exactly; changing the constant means
        // changing this assertion.
        assertHas(expired, "[text] https://activate.example/en/activate?product=dorlalix");
        // Back from a screen opened over the game leaves no screen open.
        assertHas(expired, "[widget] Back\n[screen] none");
        // After leave the handshake and licence state are reset: the plain menu opens.
        assertHas(run.after("[screen] none"), "[screen] DorlaLix\n[text] Not streaming\n[text] Camera\n[text] Screen\n[text] Connecting to the server...");
    }

    @Test
    void vanillaServerTimesOutAndTheMenuFooterScreensOpenChangeAndSaveTheirSettings() throws Exception {
        HostRun run = HostRun.run("""
                join vanilla
                tick 101
                key key.dorlalix.open_menu
                tick
                screen
                click Settings
                click Proximity
                click Self View Side
                click LIVE Indicator
                screen
                esc
                click Voice Chat Settings
                click Microphone:
                screen
                click Age
                click agree
                tick
                click Accept
                click Continue
                tick
                click Activation
                click Voice mode
                slide Voice Chat Volume 0.25
                screen
                click Select Microphone
                screen
                click Back
                esc
                click Player Volumes
                slide Dev 0.25
                esc
                click How It Works
                screen
                esc
                click ♥
                screen
                esc
                screen
                stop
                """);
        assertHas(run.log, "[Handshake] Timed out waiting for server response");
        String menu = run.after("[screen] DorlaLix");
        assertHas(menu, "[widget] Turn Camera On (disabled)");
        assertHas(menu, "[widget] Share Screen (disabled)");
        // Once the handshake times out, the menu disables camera and screen sharing and says why.
        assertHas(menu, "[text] Timed out: this server does not run DorlaLix");
        assertHas(menu, "[widget] Desktop Audio: ON (disabled)");
        assertHas(run.after("[screen] Settings"), "[widget] Proximity Range: 128 blocks\n");
        assertHas(run.after("[screen] Settings"), "[widget] LIVE Indicator: OFF");
        assertHas(run.after("[screen] Settings"), "[widget] Billboard Position: Above\n");

        String consent = run.after("[screen] Before You Go Live");
        // Accept stays disabled until the agree checkbox is ticked.
        assertHas(consent, "[widget] [ ] I have read and agree to the terms\n[widget] Accept (disabled)");
        String voice = run.after("[widget] Microphone: ON");
        assertHas(run.out, "[widget] Activation: Push-to-Talk");
        assertHas(run.out, "[widget] Voice mode: Stream");
        assertHas(run.out, "[widget] Voice Chat Volume: 50%");
        assertHas(voice, "[screen] Select Microphone\n[text] Select Microphone\n[widget] ✔ Default\n[widget] Back");
        assertHas(voice, "[screen] How DorlaLix Works");
        assertHas(voice, "[screen] Support DorlaLix");
        // Escape from Support DorlaLix goes back to the main DorlaLix menu, not to the game.
        assertHas(run.after("[screen] Support DorlaLix"), "[screen] DorlaLix\n");

        String config = run.clientConfig();
        assertHas(config, "\"proximityRange\": 128");
        assertHas(config, "\"webcamSide\": \"LEFT\"");
        assertHas(config, "\"showLiveIndicator\": false");
        // The accepted terms version is pinned here, so publishing new terms means updating this
        // value.
        assertHas(config, "\"acceptedTermsVersion\": \"1.1\"");
        assertHas(config, "\"ageBand\": \"AGE_16_PLUS\"");
        assertHas(config, "\"voiceActivationMode\": \"PUSH_TO_TALK\"");
        assertHas(config, "\"voiceRoutingMode\": \"STREAM_BOUND\"");
        assertHas(config, "\"voiceOutputVolume\": 0.5");
        assertHas(config, ": 0.5\n  }");
    }
}
