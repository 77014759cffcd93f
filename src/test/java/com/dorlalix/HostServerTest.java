package com.dorlalix;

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
        HostRun run = HostRun.run("""
                join
                op 1
                /dorlalix status
                op 2
                /dorlalix status
                /dorlalix reload
                op 4
                /dorlalix reload
                stop
                """);
        // Level 1: status refused. Level 2: status shown, reload refused. Level 4: reload runs.
        int statusShown = run.out.indexOf("DorlaLix Status:");
        assertTrue(run.out.indexOf("[error]") < statusShown, run.out);
        assertTrue(run.out.indexOf("[error]", statusShown) < run.out.indexOf("forcing license revalidation"), run.out);
        assertEquals(2, run.out.split("\\[error\\]", -1).length - 1, run.out);
        assertEquals(1, run.out.split("DorlaLix Status:", -1).length - 1, run.out);
        assertEquals(1, run.out.split("forcing license revalidation", -1).length - 1, run.out);
    }
}
