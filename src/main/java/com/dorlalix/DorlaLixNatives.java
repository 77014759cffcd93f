package com.dorlalix;

/**
 * Native-library version expectation.
 */
public final class DorlaLixNatives {

    private DorlaLixNatives() {}

    /**
     * The native library version bundled in this JAR.
     */
    public static final String BUNDLED_NATIVE_VERSION = "0.12.1";

    /**
     * Returns the expected native library version for the given platform.
     * Currently always the bundled version, regardless of platform.
     */
    public static String expectedFor(String platform) {
        // This literal equals MOD_VERSION but is declared separately, so changing one leaves the
        // other as is.
        return BUNDLED_NATIVE_VERSION;
    }
}
