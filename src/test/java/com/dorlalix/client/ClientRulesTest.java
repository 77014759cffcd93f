package com.dorlalix.client;

import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.config.DorlaLixClientConfig.AgeBand;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.update.UpdateState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The client rules the menu and the join rest on: handshake timeout, terms consent, update check. */
class ClientRulesTest {

    @Test
    void handshakeTimesOutOnlyWhilePendingAndAfterOneHundredTicks() {
        DorlaLixClientState.reset();
        assertFalse(DorlaLixClientState.checkHandshakeTimeout(10_000), "nothing sent yet");

        DorlaLixClientState.setHandshakeSent(1000);
        // The handshake was sent at 1000. At 1100 exactly 100 ticks have passed, which is not yet
        // a timeout; 1101 is.
        assertFalse(DorlaLixClientState.checkHandshakeTimeout(1100));
        assertTrue(DorlaLixClientState.checkHandshakeTimeout(1101));
        assertEquals(DorlaLixClientState.HandshakeState.TIMEOUT, DorlaLixClientState.getHandshakeState());
        // The state is now TIMEOUT rather than pending, so the timeout is not reported again.
        assertFalse(DorlaLixClientState.checkHandshakeTimeout(1200), "reported once");

        DorlaLixClientState.setHandshakeSent(2000);
        DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
        assertFalse(DorlaLixClientState.checkHandshakeTimeout(5000), "an answered handshake never times out");
        DorlaLixClientState.reset();
    }

    @Test
    void termsConsentNeedsTheCurrentVersionAndAnAgeBandAndBlocksUnder13() {
        // Reads the client config from disk. The test ends by recording UNSET again.
        DorlaLixClientConfig.load();
        DorlaLixClientConfig.recordTermsAcceptance(AgeBand.UNSET);
        assertFalse(ConsentGate.hasCurrentConsent(), "no age band, no consent");

        DorlaLixClientConfig.recordTermsAcceptance(AgeBand.AGE_13_15_PARENTAL);
        // Any acceptance, even one without an age band, stores the current terms version.
        assertEquals("1.1", DorlaLixClientConfig.getAcceptedTermsVersion());
        assertTrue(ConsentGate.isTransmittingAllowed());

        DorlaLixClientConfig.recordTermsAcceptance(AgeBand.UNDER_13);
        // Under 13 still counts as consent, but it blocks transmitting.
        assertTrue(ConsentGate.hasCurrentConsent());
        assertTrue(ConsentGate.isUnder13());
        assertFalse(ConsentGate.isTransmittingAllowed());

        // The record survives a restart of the client.
        DorlaLixClientConfig.load();
        assertEquals(AgeBand.UNDER_13, DorlaLixClientConfig.getAgeBand());
        DorlaLixClientConfig.recordTermsAcceptance(AgeBand.UNSET);
    }

    @Test
    void updateStateComparesVersionsPartByPart() {
        // The messages below take the running version to be 0.12.1, compared part by part as
        // numbers.
        UpdateState.populate("0.12.10", null, false);
        assertEquals(UpdateState.Status.OUTDATED, UpdateState.getStatus(), "10 > 1, not a string compare");
        UpdateState.populate("0.12", null, false);
        assertEquals(UpdateState.Status.UP_TO_DATE, UpdateState.getStatus(), "0.12 is older than 0.12.1");
        UpdateState.populate("0.12.1", null, false);
        assertFalse(UpdateState.isOutdated());
        // The third argument marks the client outdated even when the versions match.
        UpdateState.populate("0.12.1", null, true);
        assertTrue(UpdateState.isOutdated(), "the server may require an update all the same");
    }
}
