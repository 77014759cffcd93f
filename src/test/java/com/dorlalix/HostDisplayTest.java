package com.dorlalix;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The display block in play, both sides, and the server's terms and support handlers. */
class HostDisplayTest {

    /**
     * Every [data] line for a display block starts with this text, so the client line at index 0
     * can be compared in full after it.
     */
    private static final String BLOCK = "Block{ResourceKey[minecraft:block / dorlalix-server:display_block]}";
    private static HostRun configured;

    /** One run: place, configure every control through the screen, then the guards. */
    @BeforeAll
    static void configureABlock() throws Exception {
        // Each data step prints one line per side. For the block at 2 64 2, index 0 is as placed,
        // 1 is after the screen controls, 2 is after Appearance and 3 is after the Width click
        // from afar. Clicks made while shift is held step the fine values. The teleport puts the
        // player at x 66.6, which is 64.1 blocks from the block centre at 2.5. The last two sends
        // target 5 64 5, where nothing was placed.
        configured = HostRun.run("""
                tick 20
                join
                tick
                place 2 64 2
                tick
                data 2 64 2
                use 2 64 2
                click Width
                click Height
                click Facing
                click Tilt
                click Brightness
                click Opacity
                click Distance
                click Horizontal
                click Vertical
                click Auto-crop
                key key.keyboard.left.shift hold
                click Distance
                click Horizontal
                click Vertical
                key key.keyboard.left.shift release
                screen
                esc
                tick 2
                data 2 64 2
                use 2 64 2
                click Appearance
                esc
                tick 2
                data 2 64 2
                tp 66.6 64.5 2.5
                use 2 64 2
                click Width
                esc
                tick 2
                data 2 64 2
                send com.dorlalix.network.payloads.DisplaySettingsC2S 5,64,5 9 9 0.7 0.7 180 30 3 2 2 1 1 1 GLOBAL false false
                send com.dorlalix.network.payloads.DisplayAppearanceC2S 5,64,5 1
                tick
                data 5 64 5
                stop
                """);
    }

    /** The [data] line of one side, the n-th time (from 0) it was printed for that block. */
    private static String data(HostRun run, String side, String pos, int n) {
        // orElseThrow fails the test if that side printed fewer than n + 1 lines for the position.
        return run.out.lines().filter(l -> l.startsWith("[data] " + side + " " + pos + ":")).skip(n).findFirst().orElseThrow();
    }

    @Test
    void placedBlockReachesTheClientAndEveryControlOfItsScreenChangesBothCopies() {
        // The defaults of a freshly placed block. The master position is the block's own position.
        assertEquals(BLOCK + "{appearance=FLOWER_POT, streaming=false} {MasterX=2, MasterY=64, MasterZ=2, DisplayWidth=5, DisplayHeight=3, Brightness=1.0, Opacity=1.0, AudioMode=POSITIONAL, AutoConnect=true, AutoCrop=true, Rotation=0, ProjectionDistance=1, HorizontalOffset=0, VerticalOffset=0, ProjectionFine=0, HorizontalFine=0, VerticalFine=0, Pitch=0}",
                data(configured, "client", "2 64 2", 0).substring("[data] client 2 64 2: ".length()));
        // One click per control moves it one step from the defaults: width 5 to 6, height 3 to 4,
        // facing 0 to 90, brightness 1.0 to 0.5, opacity 1.0 to 0.1, tilt 0 to 15. The shift-held
        // clicks add 1 px to each of the three fine values.
        assertTrue(configured.out.contains("""
                [widget] Width: 6
                [widget] Height: 4
                [widget] Facing: East (90°)
                [widget] Brightness: 50%
                [widget] Opacity: 10%
                [widget] Tilt: 15°
                [widget] Distance: 2 Blocks +1px
                [widget] Horizontal: 1 (Right) +1px
                [widget] Vertical: 1 (Up) +1px
                [widget] Auto-crop: OFF
                """), configured.out);
        // The same values as the widget lines, in their saved form.
        String expected = "{appearance=FLOWER_POT, streaming=false} {MasterX=2, MasterY=64, MasterZ=2, DisplayWidth=6, DisplayHeight=4, Brightness=0.5, Opacity=0.1, AudioMode=POSITIONAL, AutoConnect=true, AutoCrop=false, Rotation=90, ProjectionDistance=2, HorizontalOffset=1, VerticalOffset=1, ProjectionFine=1, HorizontalFine=1, VerticalFine=1, Pitch=15}";
        // endsWith skips the block prefix, so the server and client lines are compared on their
        // data only.
        assertTrue(data(configured, "server", "2 64 2", 1).endsWith(expected), configured.out);
        assertTrue(data(configured, "client", "2 64 2", 1).endsWith(expected), "the client copy follows through the sync data");
        assertTrue(data(configured, "server", "2 64 2", 2).contains("appearance=INVISIBLE"));
        assertTrue(data(configured, "client", "2 64 2", 2).contains("appearance=INVISIBLE"));
    }

    @Test
    void serverAppliesSettingsWithin64BlocksAndToDisplayBlocksOnly() {
        // At 64.1 blocks the server keeps width 6, while the client keeps its own step to 7.
        assertTrue(data(configured, "server", "2 64 2", 3).contains("DisplayWidth=6,"), "refused from just past 64 blocks");
        assertTrue(data(configured, "client", "2 64 2", 3).contains("DisplayWidth=7,"), "the client's own edit");
        // A settings payload for a position that holds no display block creates no block entity
        // there.
        assertEquals("[data] server 5 64 5: Block{air}{} (no block entity)", data(configured, "server", "5 64 5", 0));
    }

    @Test
    void bindingSetsTheStreamingFlagWhichTheScheduledTickClearsAndAnUnbindingReachesTheClient() throws Exception {
        HostRun run = HostRun.run("""
                tick 20
                join
                tick
                place 2 64 2
                tick
                send com.dorlalix.network.payloads.DisplayStreamingC2S 2,64,2 true screen-abc
                tick
                data 2 64 2
                leave
                reload
                join
                tick
                data 2 64 2
                send com.dorlalix.network.payloads.DisplayStreamingC2S 2,64,2 false -
                tick
                data 2 64 2
                stop
                """);
        assertTrue(data(run, "client", "2 64 2", 0).contains("{appearance=FLOWER_POT, streaming=true} {BoundTrackId=screen-abc,"), run.out);
        // The chunk load schedules the block tick, which clears the flag and keeps the binding.
        assertTrue(data(run, "server", "2 64 2", 1).contains("streaming=false} {BoundTrackId=screen-abc,"), run.out);
        assertTrue(data(run, "client", "2 64 2", 2).contains("streaming=false} {MasterX=2,"), "unbound on the client too");
    }

    @Test
    void termsAreNotedLocallyWhileUnlicensedAndSupportEventsAreRecorded() throws Exception {
        HostRun run = HostRun.run("""
                tick 20
                join
                tick
                key key.dorlalix.toggle_mic
                tick
                click Age
                click I have read
                tick
                click Accept
                tick
                leave
                join
                tick 20
                send com.dorlalix.network.payloads.SupportClickC2S WEBCAM,SCREEN true
                send com.dorlalix.network.payloads.SupportCloseC2S -5
                tick
                stop
                """);
        assertTrue(run.clientConfig().contains("\"ageBand\": \"AGE_16_PLUS\""));
        // Once on acceptance and once with the next handshake reply.
        assertEquals(2, run.log.split("Terms acceptance from Dev noted locally \\(server unlicensed", -1).length - 1, run.log);
        String events = Files.readString(run.dir.resolve("config/dorlalix/sessions.jsonl"));
        assertTrue(events.contains("\"type\":\"SUPPORT_CLICK\""), events);
        assertTrue(events.contains("\"kinds\":[\"WEBCAM\",\"SCREEN\"],\"viewing\":true"), events);
        assertTrue(events.contains("\"type\":\"SUPPORT_CLOSE\""), events);
        assertTrue(events.contains("\"viewSeconds\":0"), "a negative duration is recorded as 0");
    }
}
