package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

/**
 * Process-wide progress of the native bundle setup, written by
 * {@link NativeDownloader} (on its worker thread) and read by the setup and
 * menu screens on the render thread.
 *
 * <p>There is no network download any more: the bundle is extracted from
 * the JAR, so DOWNLOADING and VERIFYING are kept only as stages the screen
 * still knows. Setup counts as complete for this session once a run reached
 * {@link Stage#DONE} or an already installed bundle was recorded through
 * {@link #markPreInstalled}.
 */
public final class NativeDownloadState {

    public enum Stage {
        /** Nothing started since the last {@link #reset()}. */
        IDLE,
        /**
         * beginDownload sets this at the start of every run.
         */
        DOWNLOADING,
        VERIFYING,
        EXTRACTING,
        /** Bundle extracted and ready. */
        DONE,
        /** Setup stopped with an error; {@link #getErrorMessage()} says why. */
        FAILED,
        CANCELLED
    }

    /*
     * Volatile because the worker thread writes and the render thread reads. The stage is written
     * last, so a reader that sees a new stage also sees the version and error written with it.
     */
    private static volatile Stage stage = Stage.IDLE;
    private static volatile String errorMessage;
    private static volatile String bundleVersion;
    /** Set by {@link #markPreInstalled}; only {@link #reset()} clears it. */
    private static volatile boolean preInstalled;

    private NativeDownloadState() {}

    public static Stage getStage() {
        return stage;
    }

    public static void setStage(Stage newStage) {
        // Writes the stage alone and leaves the error, version and preInstalled flag as they are.
        stage = newStage;
    }

    /**
     * Start a setup run for {@code version} of {@code forPlatform}'s bundle and clear an earlier
     * error. {@code sizeBytes} is the expected size, 0 when unknown (always, for a bundle read
     * from the JAR).
     */
    public static void beginDownload(String forPlatform, String version, long sizeBytes) {
        bundleVersion = version;
        // An earlier failure text is cleared, so a new run never shows an old error.
        errorMessage = null;
        stage = Stage.DOWNLOADING;
        DorlaLixClient.LOGGER.info("[NativeExtract] setting up bundle {} for {} ({} bytes)",
                version, forPlatform, sizeBytes);
    }

    /**
     * Record that {@code version} is already installed for {@code forPlatform}, so no run is
     * needed. The stage moves to DONE too, so a setup screen opened afterwards shows it complete
     * instead of waiting on IDLE.
     */
    public static void markPreInstalled(String forPlatform, String version) {
        bundleVersion = version;
        errorMessage = null;
        // Once set, isSessionSetupComplete stays true even if a later setStage moves away from
        // DONE, until reset().
        preInstalled = true;
        stage = Stage.DONE;
        DorlaLixClient.LOGGER.info("[NativeExtract] bundle {} already installed for {}", version, forPlatform);
    }

    /** Move to {@link Stage#FAILED} with {@code message} as the text shown to the player. */
    public static void fail(String message) {
        // bundleVersion is left as it is, so the screen can still show which version failed.
        errorMessage = message;
        stage = Stage.FAILED;
        DorlaLixClient.LOGGER.warn("[NativeExtract] setup failed: {}", message);
    }

    /** @return the failure text of the last failed run, or null. */
    public static String getErrorMessage() {
        return errorMessage;
    }

    /** @return the bundle version being set up or installed, or null if none is known. */
    public static String getBundleVersion() {
        return bundleVersion;
    }

    /** True after {@link Stage#DONE} or a recorded pre-installed bundle. */
    public static boolean isSessionSetupComplete() {
        // preInstalled keeps this true after the stage leaves DONE; only reset() turns it false
        // again.
        return stage == Stage.DONE || preInstalled;
    }

    /** Back to {@link Stage#IDLE} with nothing recorded, so the next visit starts a fresh run. */
    public static void reset() {
        errorMessage = null;
        bundleVersion = null;
        preInstalled = false;
        stage = Stage.IDLE;
    }
}
