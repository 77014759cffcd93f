package com.dorlalix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseState;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Persists the server's licence record as JSON under {@code config/dorlalix/}, so the state
 * survives a restart.
 */
public class LicenseStore {

    private static final String FILE_NAME = "license.json";

    private final Path file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public LicenseStore() {
        // The full path is config/dorlalix/license.json under the loader's config directory.
        this.file = DorlaLixLoaderAdapter.INSTANCE.getConfigDir().resolve("dorlalix").resolve(FILE_NAME);
    }

    /** The stored record, or null when none was saved or the file cannot be read. */
    public LicenseData load() {
        // A missing file returns null without logging; an unreadable file returns null with an
        // error, so callers see both cases the same way.
        if (!Files.exists(file)) return null;
        try {
            // Gson returns null for empty input, so an empty file also reads as no record.
            return gson.fromJson(Files.readString(file), LicenseData.class);
        } catch (Exception e) {
            DorlaLix.LOGGER.error("Failed to read license store {}: {}", file, e.getMessage());
            return null;
        }
    }

    /** Writes the record through a temporary file, so a crash mid-write leaves the old one. */
    public synchronized void save(LicenseData data) {
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits in the same directory, so the move stays on one filesystem.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(tmp, gson.toJson(data));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DorlaLix.LOGGER.error("Failed to save license store {}: {}", file, e.getMessage());
        }
    }

    /**
     * state is stored by its LicenseState constant name, so renaming a constant leaves older files
     * unable to restore that state.
     */
    public record LicenseData(String licenseKey, String serverId, LicenseState state,
                              String lastValidated, String expiresAt,
                              Double trialCreditRemaining, String instanceUuid) {}
}
