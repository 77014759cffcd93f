package com.dorlalix.license;

/**
 * States of the server licence. The constant names are the state names the backend sends, so
 * {@code LicenseState.valueOf(response.state())} maps a response straight onto one of them.
 */
public enum LicenseState {
    /** No usable licence yet; a trial is requested from this state. */
    UNINITIALIZED,
    /**
     * Renaming any constant breaks both valueOf on backend responses and state names already saved
     * in license.json.
     */
    TRIAL,
    ACTIVE,
    /** Validation could not reach the backend; features stay on for the grace period. */
    GRACE,
    EXPIRED
}
