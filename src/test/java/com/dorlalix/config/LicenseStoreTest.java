package com.dorlalix.config;

import com.dorlalix.license.LicenseState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseStoreTest {

    @Test
    void recordSurvivesARestart() {
        // Every field holds a non-default value, so assertEquals compares the whole record after
        // the round trip.
        LicenseStore.LicenseData data = new LicenseStore.LicenseData("key-123456789", "server-id",
                LicenseState.GRACE, "2026-12-01T10:00:00Z", "2027-01-01", 4.5, "instance-uuid");
        new LicenseStore().save(data);

        // A new store instance stands for the next server start.
        assertEquals(data, new LicenseStore().load());
    }
}
