/*
 * Loads the server's settings from config/dorlalix/config.properties, which is resolved against
 * the process working directory. When that file is missing, it first writes a file filled with
 * default values. Each setting is then read from the loaded properties, and a missing or
 * unparsable value falls back to a built-in default. The DORLALIX_API_URL environment variable
 * overrides the API URL both here and in the separate client-side resolver. If reading or writing
 * the file fails, the error is only logged and the defaults still apply, so load returns a usable
 * instance instead of throwing.
 */
package com.dorlalix.config;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class DorlaLixConfig {

    private static final String CONFIG_DIR = "config/dorlalix";
    private static final String CONFIG_FILE = "config.properties";
    /**
     * Used when neither the environment variable nor an api_url key in the file supplies a URL.
     */
    public static final String DEFAULT_API_URL = "https://license-api.example/api/dorlalix";

    /**
     * Resolves the API URL for client-side mods.
     * Priority: DORLALIX_API_URL env var > default URL.
     * Unlike server-side config (which reads config files), clients connect
     * to the default API unless the env var is set.
     */
    public static String resolveApiUrlForClient() {
        String envUrl = System.getenv("DORLALIX_API_URL");
        // A set variable is returned as is, without any check or trimming.
        if (envUrl != null) return envUrl;
        return DEFAULT_API_URL;
    }

    private String apiUrl;
    private int proximityRange;
    private boolean allowWebSharing;
    private boolean voiceEnabled;
    private int voiceRelayPort;
    private String voiceBindAddress;
    private String voiceHost;

    /**
     * Instances are only created through load.
     */
    private DorlaLixConfig() {}

    public static DorlaLixConfig load() {
        var config = new DorlaLixConfig();

        Path configDir = Path.of(CONFIG_DIR);
        Path configFile = configDir.resolve(CONFIG_FILE);

        Properties props = new Properties();

        // If reading fails partway, props may hold some keys or none, and the getProperty defaults
        // below cover any that are missing.
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                DorlaLix.LOGGER.error("Failed to load config", e);
            }
        } else {
            // Create default config
            try {
                // Succeeds without error if the directory already exists.
                Files.createDirectories(configDir);
                // These values are written to the file and also stay in props, so the first run
                // reads exactly what it just wrote.
                props.setProperty("api_url", DEFAULT_API_URL);
                props.setProperty("proximity_range", "32");
                props.setProperty("allow_web_sharing", "true");
                props.setProperty("voice_enabled", "true");
                props.setProperty("voice_relay_port", "24455");
                props.setProperty("voice_bind_address", "");
                props.setProperty("voice_host", "");

                // If this write fails, props still hold the defaults in memory and this run uses
                // them.
                try (OutputStream out = Files.newOutputStream(configFile)) {
                    props.store(out, "DorlaLix Server Configuration");
                }
            } catch (IOException e) {
                DorlaLix.LOGGER.error("Failed to create default config", e);
            }
        }

        // Read again here so the environment variable takes priority over the api_url in the file.
        String envUrl = System.getenv("DORLALIX_API_URL");
        config.apiUrl = envUrl != null ? envUrl : props.getProperty("api_url", DEFAULT_API_URL);
        // A blank or non-numeric number falls back to its default.
        config.proximityRange = intSetting(props, "proximity_range", DorlaLixConstants.DEFAULT_PROXIMITY_RANGE);
        // parseBoolean returns true only for "true" in any letter case, so a value such as "yes"
        // or "1" turns the setting off.
        config.allowWebSharing = Boolean.parseBoolean(props.getProperty("allow_web_sharing", "true"));
        config.voiceEnabled = Boolean.parseBoolean(props.getProperty("voice_enabled", "true"));
        config.voiceRelayPort = intSetting(props, "voice_relay_port", 24455);
        config.voiceBindAddress = props.getProperty("voice_bind_address", "");
        config.voiceHost = props.getProperty("voice_host", "");

        return config;
    }

    /**
     * A missing key parses the fallback's own text, so it yields the fallback. A present but
     * unparsable value such as "abc", "" or "32 " with a trailing space throws
     * NumberFormatException, which also returns the fallback. No range is checked, so a value like
     * -1 is accepted.
     */
    private static int intSetting(Properties props, String key, int fallback) {
        try {
            return Integer.parseInt(props.getProperty(key, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String getApiUrl() { return apiUrl; }
    public int getProximityRange() { return proximityRange; }
    public boolean isAllowWebSharing() { return allowWebSharing; }
    public boolean isVoiceEnabled() { return voiceEnabled; }
    public int getVoiceRelayPort() { return voiceRelayPort; }
    public String getVoiceBindAddress() { return voiceBindAddress; }
    public String getVoiceHost() { return voiceHost; }
}
