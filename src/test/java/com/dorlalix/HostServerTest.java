package com.dorlalix;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The server half as the host starts it: licence state, activation and the voice relay. */
class HostServerTest {

    @Test
    void refusedTrialLeavesTheLicenceExpiredAndActivationShowsTheWaiverThenTheRefusal() throws Exception {
        HostRun run = HostRun.run("""
                tick 20
                console /dorlalix status
                console /dorlalix activate ABC-123
                console /dorlalix activate ABC-123 agree
                tick 40
                stop
                """);
        assertTrue(run.out.contains("[feedback]   License: EXPIRED"), run.out);
        assertTrue(run.out.contains("[feedback]   Feature Enabled: No"), run.out);
        assertTrue(run.out.contains("lose your 14-day right to withdraw"), run.out);
        assertTrue(run.out.contains("[feedback] To accept and activate, run: /dorlalix activate ABC-123 agree"), run.out);
        // The waiver alone activates nothing: the activation request is only sent with "agree".
        assertEquals(1, run.out.split("Activating license with code: ABC-123", -1).length - 1, run.out);
        assertTrue(run.out.contains("[error] The stand-in licence server accepts no activation code"), run.out);
        assertTrue(run.log.contains("Relay listening on UDP"), run.log);
    }

    @Test
    void commandsFollowThePermissionLevels() throws Exception {
        // Each op line sets the joined player's permission level for the commands that follow it.
        HostRun run = HostRun.run("""
                join
                op 1
                /dorlalix status
                op 2
                /dorlalix status
                /dorlalix reload
                op 3
                /dorlalix activate ABC-123
                op 4
                /dorlalix reload
                /dorlalix activate ABC-123
                stop
                """);
        // Level 1: status refused. Level 2: status shown, reload refused. Level 3: activate refused.
        // Level 4: reload runs and activate shows its waiver.
        List<String> answers = run.out.lines()
                .filter(l -> l.startsWith("[error]") || l.contains("DorlaLix Status:")
                        || l.contains("forcing license revalidation") || l.contains("To accept and activate"))
                .map(l -> l.startsWith("[error]") ? "refused" : l.contains("Status") ? "status"
                        : l.contains("forcing") ? "reload" : "waiver")
                .toList();
        // Six answers for seven commands: the level 3 activate is refused, and the level 4
        // activate answers with the waiver.
        assertEquals(List.of("refused", "status", "refused", "refused", "reload", "waiver"), answers, run.out);
    }

    @Test
    void shareCommandsAnswerThePlayerAndRefuseTheConsole() throws Exception {
        HostRun run = HostRun.run("""
                tick 20
                join
                /dorlalix share info
                /dorlalix share start
                /dorlalix share stop
                console /dorlalix share info
                console /dorlalix share start
                console /dorlalix share stop
                stop
                """);
        // The player gets one answer per share command, and start is refused while unlicensed.
        // Every console share command is refused.
        assertTrue(run.out.contains("""
                [feedback] No active share. Use /dorlalix share start to mint a URL.
                [error] DorlaLix is not licensed on this server.
                [feedback] No active share to stop.
                [error] Share commands must be run by a player.
                [error] Share commands must be run by a player.
                [error] Share commands must be run by a player.
                """), run.out);
    }
}
