/*
 * Keeps every client setting in static fields that start at built-in defaults, fills them from a
 * pretty-printed JSON file in the loader's config directory through load(), and writes them all
 * back through save(). Each setter assigns its field and then calls save(), so every single change
 * rewrites the whole file. load() should therefore run before any setter: a setter called first
 * would overwrite the file with defaults plus that one change. Keys missing from the file keep
 * their defaults, and nullable or empty values are left out when writing. Only the per-player
 * volume map is a concurrent collection; the other fields are plain statics.
 */
package com.dorlalix.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists DorlaLix client settings as JSON.
 */
public final class DorlaLixClientConfig {

    /**
     * Side the webcam streaming overlay is anchored to.
     */
    public enum WebcamSide {
        /**
         * Constants are stored by name() and read back with valueOf(), so renaming one makes a
         * stored value fall back to the default RIGHT.
         */
        LEFT,
        RIGHT;
    }

    /**
     * Self-view (local preview) size. The view keeps the camera's aspect
     * ratio; HIDDEN gives the preview no size.
     */
    public enum SelfViewSize {
        /**
         * Persisted by name; getSelfViewWidth and both getSelfViewHeight methods map each constant
         * to pixel sizes, with HIDDEN giving 0.
         */
        SMALL,
        MEDIUM,
        HIDDEN;
    }

    /**
     * Webcam position on screen.
     */
    public enum WebcamPosition {
        /**
         * Stored by name like the other enums; an unknown stored name leaves the default ABOVE in
         * place.
         */
        ABOVE,
        LEFT,
        RIGHT,
        CENTER;
    }

    /**
     * Age band recorded locally at acceptance. This is a client-reported
     * local record, not verified.
     */
    public enum AgeBand {
        /**
         * Default until recordTermsAcceptance runs; getAgeBand and recordTermsAcceptance both map
         * null to this constant.
         */
        UNSET,
        AGE_16_PLUS,
        AGE_13_15_PARENTAL,
        UNDER_13;
    }

    /**
     * Pretty printing only changes the layout of the written file; load() parses with JsonParser
     * and does not depend on it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once during class initialization, so the loader adapter must already report its
     * config directory when this class is first used.
     */
    private static final Path CONFIG_PATH = DorlaLixLoaderAdapter.INSTANCE.getConfigDir().resolve("dorlalix-client.json");
    /**
     * No range is enforced here, in load() or in setProximityRange; any int from the file or a
     * caller is kept.
     */
    private static int proximityRange = 64;
    private static WebcamSide webcamSide = WebcamSide.RIGHT;
    private static SelfViewSize selfViewSize = SelfViewSize.MEDIUM;
    private static boolean showFpsOverlay = false;
    /**
     * Also forced to true by recordTermsAcceptance, so accepting terms always counts as
     * acknowledging privacy.
     */
    private static boolean privacyAcknowledged = false;
    private static WebcamPosition webcamPosition = WebcamPosition.ABOVE;

    // --- Consent & consent-adjacent state -------------------------------
    private static String acceptedTermsVersion = "";
    /**
     * Holds Instant.toString() output from recordTermsAcceptance, an ISO-8601 instant in UTC;
     * empty until then.
     */
    private static String acceptedTermsAt = "";
    /**
     * A stored name that does not match a constant leaves UNSET.
     */
    private static AgeBand ageBand = AgeBand.UNSET;
    /**
     * Both indicator flags default to shown and are written on every save.
     */
    private static boolean showLiveIndicator = true;
    private static boolean showMicIndicator = true;

    // --- Join notifications & update checks ------------------------------
    /** Opt-out for the local "who just joined" notification. Default on. */
    private static boolean notifyOnJoin = true;
    /** Epoch ms of the last update-check attempt; null if never. */
    private static Long lastUpdateCheckAt = null;
    /** Last version string discovered by the update checker; null if never. */
    private static String cachedLatestVersion = null;
    /** Release URL paired with {@link #cachedLatestVersion}; null if never. */
    private static String cachedReleaseUrl = null;

    /**
     * Persists the xdg-desktop-portal ScreenCast restore token so Linux capture
     * can re-authorize across restarts. Empty until a token is stored.
     */
    private static String linuxScreenCastRestoreToken = "";

    // --- Post-session reaction card -------------------------------------
    /** True from session end until the card is cleared — survives restarts. */
    private static boolean postSessionPending = false;
    /** Duration (ms) of the session that closed. */
    private static long postSessionPendingDurationMs = 0;
    /** Epoch ms the card was last shown; null if never. */
    private static Long postSessionCardLastShownAt = null;

    // --- GlobalWebcamDisplay defaults (for new displays) ----------------
    private static int defaultDisplayWidth = 5;
    /**
     * Display defaults are only written to the file when hasCustomDisplayDefaults is true;
     * otherwise these built-in values apply on each start.
     */
    private static int defaultDisplayHeight = 3;
    private static float defaultBrightness = 1.0f;
    private static float defaultOpacity = 1.0f;
    private static int defaultRotation = 0;
    private static int defaultPitch = 0;
    private static int defaultProjectionDistance = 1;
    private static int defaultHorizontalOffset = 0;
    /**
     * Free-form string; neither load() nor saveDisplayDefaults checks it against any set of modes.
     */
    private static String defaultAudioMode = "POSITIONAL";
    private static int defaultAppearance = 0;
    private static boolean defaultAutoConnect = true;
    /**
     * Set true when load() finds a displayDefaults object or saveDisplayDefaults runs; nothing in
     * this class sets it back to false.
     */
    private static boolean hasCustomDisplayDefaults = false;

    // --- Voice chat -----------------------------------------------------
    private static boolean voiceAecEnabled = true;
    private static boolean voiceNoiseSuppression = true;
    private static boolean voiceAutoGain = true;
    private static int voiceMicGainDb = 0;
    /**
     * Clamped to [0, 2] by its setter but taken unchecked from the file in load().
     */
    private static float voiceOutputVolume = 1.0f;
    /**
     * Only the string PUSH_TO_TALK is recognised by isVoicePushToTalk; the setter accepts any
     * string.
     */
    private static String voiceActivationMode = "OPEN_MIC";
    /**
     * The setter clamps to [-90, 0] dB, but load() takes the file value as is, so a stored -120
     * stays until the setter is called.
     */
    private static int voiceActivationThresholdDb = -50;
    /**
     * Stored and returned as a plain string with no validation.
     */
    private static String voiceRoutingMode = "PROXIMITY";
    /** Preferred capture/playback device; empty when unset. */
    private static String voiceInputDevice = "";
    /**
     * Empty string marks unset; the setter turns null into empty so getters never return null
     * here.
     */
    private static String voiceOutputDevice = "";
    /** Per-player playback volume, keyed by the talker's player UUID. */
    private static final Map<UUID, Float> voicePlayerVolumes =
            new ConcurrentHashMap<>();

    private DorlaLixClientConfig() {
    }

    /**
     * Reads the file once and overlays each present key onto the current fields, leaving absent
     * keys at their defaults.
     */
    public static void load() {
        // A missing file leaves every default in place; the file is first created by the next
        // save().
        if (!Files.exists(CONFIG_PATH)) {
            return;
        }
        try {
            String json = Files.readString(CONFIG_PATH);
            // getAsJsonObject throws if the top level is not an object, and the outer catch then
            // keeps all defaults.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // A value of the wrong type throws out to the outer catch, which stops loading there:
            // keys already read stay applied and later keys keep their defaults.
            if (obj.has("proximityRange")) {
                proximityRange = obj.get("proximityRange").getAsInt();
            }
            if (obj.has("webcamSide")) {
                try {
                    // An unknown enum name throws IllegalArgumentException, caught locally, so
                    // only this field keeps its default and loading continues.
                    webcamSide = WebcamSide.valueOf(obj.get("webcamSide").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (obj.has("selfViewSize")) {
                try {
                    selfViewSize = SelfViewSize.valueOf(obj.get("selfViewSize").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (obj.has("showFpsOverlay")) {
                showFpsOverlay = obj.get("showFpsOverlay").getAsBoolean();
            }
            if (obj.has("showLiveIndicator")) {
                showLiveIndicator = obj.get("showLiveIndicator").getAsBoolean();
            }
            if (obj.has("showMicIndicator")) {
                showMicIndicator = obj.get("showMicIndicator").getAsBoolean();
            }
            if (obj.has("privacyAcknowledged")) {
                privacyAcknowledged = obj.get("privacyAcknowledged").getAsBoolean();
            }
            if (obj.has("acceptedTermsVersion")) {
                acceptedTermsVersion = obj.get("acceptedTermsVersion").getAsString();
            }
            if (obj.has("acceptedTermsAt")) {
                acceptedTermsAt = obj.get("acceptedTermsAt").getAsString();
            }
            if (obj.has("ageBand")) {
                try {
                    ageBand = AgeBand.valueOf(obj.get("ageBand").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (obj.has("webcamPosition")) {
                try {
                    webcamPosition = WebcamPosition.valueOf(obj.get("webcamPosition").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (obj.has("notifyOnJoin")) {
                notifyOnJoin = obj.get("notifyOnJoin").getAsBoolean();
            }
            // save() omits these keys when null, but a JSON null in the file is also skipped,
            // leaving the field at null.
            if (obj.has("lastUpdateCheckAt") && !obj.get("lastUpdateCheckAt").isJsonNull()) {
                lastUpdateCheckAt = obj.get("lastUpdateCheckAt").getAsLong();
            }
            if (obj.has("cachedLatestVersion") && !obj.get("cachedLatestVersion").isJsonNull()) {
                cachedLatestVersion = obj.get("cachedLatestVersion").getAsString();
            }
            if (obj.has("cachedReleaseUrl") && !obj.get("cachedReleaseUrl").isJsonNull()) {
                cachedReleaseUrl = obj.get("cachedReleaseUrl").getAsString();
            }
            // The token key is only present after a non-empty token was saved.
            if (obj.has("linuxScreenCastRestoreToken") && !obj.get("linuxScreenCastRestoreToken").isJsonNull()) {
                linuxScreenCastRestoreToken = obj.get("linuxScreenCastRestoreToken").getAsString();
            }
            if (obj.has("postSessionPending")) {
                postSessionPending = obj.get("postSessionPending").getAsBoolean();
            }
            if (obj.has("postSessionPendingDurationMs")) {
                // Read independently of postSessionPending, so a file can carry a duration with
                // the flag false.
                postSessionPendingDurationMs = obj.get("postSessionPendingDurationMs").getAsLong();
            }
            if (obj.has("postSessionCardLastShownAt") && !obj.get("postSessionCardLastShownAt").isJsonNull()) {
                postSessionCardLastShownAt = obj.get("postSessionCardLastShownAt").getAsLong();
            }
            // GlobalWebcamDisplay defaults
            if (obj.has("displayDefaults")) {
                // A non-object value here throws to the outer catch. An empty object still marks
                // the defaults as custom, and inner keys that are missing keep the built-in
                // values.
                JsonObject dd = obj.getAsJsonObject("displayDefaults");
                hasCustomDisplayDefaults = true;
                if (dd.has("width")) defaultDisplayWidth = dd.get("width").getAsInt();
                if (dd.has("height")) defaultDisplayHeight = dd.get("height").getAsInt();
                if (dd.has("brightness")) defaultBrightness = dd.get("brightness").getAsFloat();
                if (dd.has("opacity")) defaultOpacity = dd.get("opacity").getAsFloat();
                if (dd.has("rotation")) defaultRotation = dd.get("rotation").getAsInt();
                if (dd.has("pitch")) defaultPitch = dd.get("pitch").getAsInt();
                if (dd.has("projectionDistance")) defaultProjectionDistance = dd.get("projectionDistance").getAsInt();
                if (dd.has("horizontalOffset")) defaultHorizontalOffset = dd.get("horizontalOffset").getAsInt();
                if (dd.has("audioMode")) defaultAudioMode = dd.get("audioMode").getAsString();
                if (dd.has("appearance")) defaultAppearance = dd.get("appearance").getAsInt();
                if (dd.has("autoConnect")) defaultAutoConnect = dd.get("autoConnect").getAsBoolean();
            }
            // Voice chat
            if (obj.has("voiceAecEnabled")) {
                voiceAecEnabled = obj.get("voiceAecEnabled").getAsBoolean();
            }
            if (obj.has("voiceNoiseSuppression")) {
                voiceNoiseSuppression = obj.get("voiceNoiseSuppression").getAsBoolean();
            }
            if (obj.has("voiceAutoGain")) {
                voiceAutoGain = obj.get("voiceAutoGain").getAsBoolean();
            }
            if (obj.has("voiceMicGainDb")) {
                voiceMicGainDb = obj.get("voiceMicGainDb").getAsInt();
            }
            if (obj.has("voiceOutputVolume")) {
                voiceOutputVolume = obj.get("voiceOutputVolume").getAsFloat();
            }
            if (obj.has("voiceActivationMode")) {
                // The current key wins; only when it is absent does the older boolean key apply. A
                // true value maps to PUSH_TO_TALK, and false leaves OPEN_MIC.
                voiceActivationMode = obj.get("voiceActivationMode").getAsString();
            } else if (obj.has("voicePushToTalk") && obj.get("voicePushToTalk").getAsBoolean()) {
                voiceActivationMode = "PUSH_TO_TALK";
            }
            if (obj.has("voiceActivationThresholdDb")) {
                // Not clamped here, unlike setVoiceActivationThresholdDb.
                voiceActivationThresholdDb = obj.get("voiceActivationThresholdDb").getAsInt();
            }
            if (obj.has("voiceRoutingMode")) {
                voiceRoutingMode = obj.get("voiceRoutingMode").getAsString();
            }
            if (obj.has("voiceInputDevice")) {
                voiceInputDevice = obj.get("voiceInputDevice").getAsString();
            }
            if (obj.has("voiceOutputDevice")) {
                voiceOutputDevice = obj.get("voiceOutputDevice").getAsString();
            }
            // The map is cleared only when a valid object is present, so entries are replaced
            // rather than merged; a non-object value leaves the map as it was.
            if (obj.has("voicePlayerVolumes") && obj.get("voicePlayerVolumes").isJsonObject()) {
                voicePlayerVolumes.clear();
                JsonObject pv = obj.getAsJsonObject("voicePlayerVolumes");
                for (Map.Entry<String, JsonElement> e : pv.entrySet()) {
                    try {
                        // A key that is not a UUID, or a string value that does not parse as a
                        // number, throws IllegalArgumentException (NumberFormatException is one),
                        // which drops just that entry. Loaded volumes are not clamped.
                        voicePlayerVolumes.put(UUID.fromString(e.getKey()), e.getValue().getAsFloat());
                    } catch (IllegalArgumentException ignored) {
                        // Skip malformed entry.
                    }
                }
            }
            DorlaLixClient.LOGGER.info("Loaded config from {}", CONFIG_PATH);
        } catch (Exception e) {
            // Any failure, whether a parse error or a wrong type, is reduced to a warning with its
            // message, and the fields read up to that point remain.
            DorlaLixClient.LOGGER.warn("Failed to load config, using defaults: {}", e.getMessage());
        }
    }

    /**
     * Builds a fresh object from every current field and replaces the file's contents, so values
     * hand-added to the file under other keys are lost on the next save.
     */
    public static void save() {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("proximityRange", proximityRange);
            // The enum names written here are what load() passes to valueOf().
            obj.addProperty("webcamSide", webcamSide.name());
            obj.addProperty("selfViewSize", selfViewSize.name());
            obj.addProperty("showFpsOverlay", showFpsOverlay);
            obj.addProperty("showLiveIndicator", showLiveIndicator);
            obj.addProperty("showMicIndicator", showMicIndicator);
            obj.addProperty("privacyAcknowledged", privacyAcknowledged);
            obj.addProperty("acceptedTermsVersion", acceptedTermsVersion);
            obj.addProperty("acceptedTermsAt", acceptedTermsAt);
            obj.addProperty("ageBand", ageBand.name());
            obj.addProperty("webcamPosition", webcamPosition.name());
            obj.addProperty("notifyOnJoin", notifyOnJoin);
            // Null values are left out entirely, and load() then keeps the field at null.
            if (lastUpdateCheckAt != null) {
                obj.addProperty("lastUpdateCheckAt", lastUpdateCheckAt);
            }
            if (cachedLatestVersion != null) {
                obj.addProperty("cachedLatestVersion", cachedLatestVersion);
            }
            if (cachedReleaseUrl != null) {
                obj.addProperty("cachedReleaseUrl", cachedReleaseUrl);
            }
            // An empty token is not written, matching load(), which leaves the default empty
            // string when the key is absent.
            if (linuxScreenCastRestoreToken != null && !linuxScreenCastRestoreToken.isEmpty()) {
                obj.addProperty("linuxScreenCastRestoreToken", linuxScreenCastRestoreToken);
            }
            obj.addProperty("postSessionPending", postSessionPending);
            obj.addProperty("postSessionPendingDurationMs", postSessionPendingDurationMs);
            if (postSessionCardLastShownAt != null) {
                obj.addProperty("postSessionCardLastShownAt", postSessionCardLastShownAt);
            }
            // Without custom defaults the block is skipped, so the file keeps no copy of the
            // built-in display values.
            if (hasCustomDisplayDefaults) {
                JsonObject dd = new JsonObject();
                dd.addProperty("width", defaultDisplayWidth);
                dd.addProperty("height", defaultDisplayHeight);
                dd.addProperty("brightness", defaultBrightness);
                dd.addProperty("opacity", defaultOpacity);
                dd.addProperty("rotation", defaultRotation);
                dd.addProperty("pitch", defaultPitch);
                dd.addProperty("projectionDistance", defaultProjectionDistance);
                dd.addProperty("horizontalOffset", defaultHorizontalOffset);
                dd.addProperty("audioMode", defaultAudioMode);
                dd.addProperty("appearance", defaultAppearance);
                dd.addProperty("autoConnect", defaultAutoConnect);
                obj.add("displayDefaults", dd);
            }
            obj.addProperty("voiceAecEnabled", voiceAecEnabled);
            obj.addProperty("voiceNoiseSuppression", voiceNoiseSuppression);
            obj.addProperty("voiceAutoGain", voiceAutoGain);
            obj.addProperty("voiceMicGainDb", voiceMicGainDb);
            obj.addProperty("voiceOutputVolume", voiceOutputVolume);
            obj.addProperty("voiceActivationMode", voiceActivationMode);
            obj.addProperty("voiceActivationThresholdDb", voiceActivationThresholdDb);
            obj.addProperty("voiceRoutingMode", voiceRoutingMode);
            obj.addProperty("voiceInputDevice", voiceInputDevice);
            obj.addProperty("voiceOutputDevice", voiceOutputDevice);
            // An empty map leaves the key out; load() then leaves the map untouched, so it stays
            // empty.
            if (!voicePlayerVolumes.isEmpty()) {
                JsonObject pv = new JsonObject();
                for (Map.Entry<UUID, Float> e : voicePlayerVolumes.entrySet()) {
                    pv.addProperty(e.getKey().toString(), e.getValue());
                }
                obj.add("voicePlayerVolumes", pv);
            }
            // If the config directory does not exist, the write fails with an IOException, which
            // is only logged below.
            Files.writeString(CONFIG_PATH, GSON.toJson(obj));
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("Failed to save config: {}", e.getMessage());
        }
    }

    public static int getProximityRange() {
        return proximityRange;
    }

    /**
     * Stored unclamped and persisted immediately, like every setter in this class.
     */
    public static void setProximityRange(int range) {
        proximityRange = range;
        save();
    }

    // --- Voice chat -----------------------------------------------------

    public static boolean isVoiceAecEnabled() {
        return voiceAecEnabled;
    }

    public static boolean isVoiceNoiseSuppression() {
        return voiceNoiseSuppression;
    }

    public static boolean isVoiceAutoGain() {
        return voiceAutoGain;
    }

    public static int getVoiceMicGainDb() {
        return voiceMicGainDb;
    }

    public static float getVoiceOutputVolume() {
        return voiceOutputVolume;
    }

    public static String getVoiceActivationMode() {
        return voiceActivationMode;
    }

    /** True only in push-to-talk mode. */
    public static boolean isVoicePushToTalk() {
        // Compares against the literal that load() also uses when mapping the older boolean key.
        return "PUSH_TO_TALK".equals(voiceActivationMode);
    }

    public static int getVoiceActivationThresholdDb() {
        return voiceActivationThresholdDb;
    }

    public static String getVoiceRoutingMode() {
        return voiceRoutingMode;
    }

    public static String getVoiceInputDevice() {
        return voiceInputDevice;
    }

    public static String getVoiceOutputDevice() {
        return voiceOutputDevice;
    }

    public static void setVoiceAecEnabled(boolean v) {
        voiceAecEnabled = v;
        save();
    }

    public static void setVoiceNoiseSuppression(boolean v) {
        voiceNoiseSuppression = v;
        save();
    }

    public static void setVoiceAutoGain(boolean v) {
        voiceAutoGain = v;
        save();
    }

    public static void setVoiceMicGainDb(int v) {
        // Clamped to [-30, 30] dB, so 45 becomes 30 and -40 becomes -30.
        voiceMicGainDb = Math.max(-30, Math.min(30, v));
        save();
    }

    public static void setVoiceOutputVolume(float v) {
        // Clamped to [0, 2], so 2.5 becomes 2.0 and -0.3 becomes 0.
        voiceOutputVolume = Math.max(0f, Math.min(2f, v));
        save();
    }

    public static void setVoiceActivationMode(String v) {
        // Any string is accepted; a value other than PUSH_TO_TALK makes isVoicePushToTalk return
        // false.
        voiceActivationMode = v;
        save();
    }

    public static void setVoiceActivationThresholdDb(int v) {
        // Clamped to [-90, 0] dB, so -100 becomes -90 and 5 becomes 0.
        voiceActivationThresholdDb = Math.max(-90, Math.min(0, v));
        save();
    }

    public static void setVoiceRoutingMode(String v) {
        voiceRoutingMode = v;
        save();
    }

    public static void setVoiceInputDevice(String v) {
        // Null is normalised to empty, which keeps the rule that empty means unset.
        voiceInputDevice = v == null ? "" : v;
        save();
    }

    public static void setVoiceOutputDevice(String v) {
        voiceOutputDevice = v == null ? "" : v;
        save();
    }

    /** Per-player playback volume; 1.0 when unset. */
    public static float getVoicePlayerVolume(UUID id) {
        // A null id has no entry and gets unity volume.
        if (id == null) {
            return 1f;
        }
        Float v = voicePlayerVolumes.get(id);
        // Players without an entry get 1.0, which is why the setter can drop entries equal to 1.
        return v == null ? 1f : v;
    }

    /** Set a player's playback volume, clamped to [0, 2] like the master volume. */
    public static void setVoicePlayerVolume(UUID id, float v) {
        if (id == null) {
            return;
        }
        // Uses the same [0, 2] range as the master output volume.
        float c = Math.max(0f, Math.min(2f, v));
        // Keep only non-default entries so unset players persist compactly.
        if (Math.abs(c - 1f) < 0.001f) {
            // For example, 1.0004 is within 0.001 of 1, so the entry is removed and the getter
            // later returns exactly 1.0.
            voicePlayerVolumes.remove(id);
        } else {
            voicePlayerVolumes.put(id, c);
        }
        // Saves in both branches, so resetting a player to 1.0 also removes the entry from the
        // file.
        save();
    }

    public static WebcamSide getWebcamSide() {
        return webcamSide;
    }

    public static void setWebcamSide(WebcamSide side) {
        // No null check, so the enum setters store whatever they are given.
        webcamSide = side;
        save();
    }

    public static SelfViewSize getSelfViewSize() {
        return selfViewSize;
    }

    public static void setSelfViewSize(SelfViewSize size) {
        selfViewSize = size;
        save();
    }

    public static WebcamPosition getWebcamPosition() {
        return webcamPosition;
    }

    public static void setWebcamPosition(WebcamPosition position) {
        webcamPosition = position;
        save();
    }

    public static boolean isShowFpsOverlay() {
        return showFpsOverlay;
    }

    public static void setShowFpsOverlay(boolean show) {
        showFpsOverlay = show;
        save();
    }

    public static boolean isShowLiveIndicator() {
        return showLiveIndicator;
    }

    public static boolean isShowMicIndicator() {
        return showMicIndicator;
    }

    public static void setShowLiveIndicator(boolean show) {
        showLiveIndicator = show;
        save();
    }

    public static void setShowMicIndicator(boolean show) {
        showMicIndicator = show;
        save();
    }

    // --- Join notifications & update checks ------------------------------

    public static boolean isNotifyOnJoin() {
        return notifyOnJoin;
    }

    public static void setNotifyOnJoin(boolean enabled) {
        notifyOnJoin = enabled;
        save();
    }

    /** Epoch ms of the last update check; null if never checked. */
    public static Long getLastUpdateCheckAt() {
        return lastUpdateCheckAt;
    }

    public static String getCachedLatestVersion() {
        return cachedLatestVersion;
    }

    public static String getCachedReleaseUrl() {
        return cachedReleaseUrl;
    }

    /** Linux ScreenCast restore token; empty when unset. */
    public static String getLinuxScreenCastRestoreToken() {
        // Normalises null to empty so callers can test isEmpty() directly.
        return linuxScreenCastRestoreToken == null ? "" : linuxScreenCastRestoreToken;
    }

    public static void setLinuxScreenCastRestoreToken(String token) {
        String next = token == null ? "" : token;
        // Skips the write when the value is unchanged; setting null while the token is already
        // empty does nothing.
        if (next.equals(linuxScreenCastRestoreToken)) {
            return;
        }
        linuxScreenCastRestoreToken = next;
        save();
    }

    /** Stores the result of an update check along with the current time. */
    public static void recordUpdateCheck(String latest, String url) {
        // The check time is always stamped, even when latest or url is null; null values are then
        // left out of the file.
        lastUpdateCheckAt = System.currentTimeMillis();
        cachedLatestVersion = latest;
        cachedReleaseUrl = url;
        save();
    }

    // --- Post-session reaction card --------------------------------------

    public static boolean isPostSessionPending() {
        return postSessionPending;
    }

    public static long getPostSessionPendingDurationMs() {
        return postSessionPendingDurationMs;
    }

    /** Epoch ms the reaction card was last shown; 0 if never. */
    public static long getPostSessionCardLastShownAt() {
        // A null field, meaning never shown, is reported as 0 rather than null.
        return postSessionCardLastShownAt == null ? 0L : postSessionCardLastShownAt;
    }

    /** Marks the post-session card as pending for a session of the given duration. */
    public static void markPostSessionPending(long durationMs) {
        // Saved immediately, so the pending card survives a restart until clearPostSessionPending
        // runs.
        postSessionPending = true;
        postSessionPendingDurationMs = durationMs;
        save();
    }

    /** Clears the pending post-session card. */
    public static void clearPostSessionPending() {
        postSessionPending = false;
        // The duration is reset along with the flag, so a cleared state never carries an old
        // duration.
        postSessionPendingDurationMs = 0L;
        save();
    }

    public static void recordPostSessionCardShown(long whenMs) {
        // Stored boxed; save() writes it only once it has been set.
        postSessionCardLastShownAt = whenMs;
        save();
    }

    public static boolean isPrivacyAcknowledged() {
        return privacyAcknowledged;
    }

    public static void setPrivacyAcknowledged(boolean acknowledged) {
        privacyAcknowledged = acknowledged;
        save();
    }

    // --- Consent & consent-adjacent state ---------------------------------

    /** Version the user accepted, or empty when never accepted. */
    public static String getAcceptedTermsVersion() {
        // Normalises null to empty so never accepted reads as an empty string.
        return acceptedTermsVersion == null ? "" : acceptedTermsVersion;
    }

    /** ISO-8601 timestamp of acceptance, or empty. */
    public static String getAcceptedTermsAt() {
        return acceptedTermsAt == null ? "" : acceptedTermsAt;
    }

    public static AgeBand getAgeBand() {
        // Falls back to UNSET if the field was ever left null.
        return ageBand == null ? AgeBand.UNSET : ageBand;
    }

    /** Record an acceptance + client-reported age band. */
    public static void recordTermsAcceptance(AgeBand band) {
        // Copies the constant at call time; the stored version does not change if the constant
        // later does, until this method runs again.
        acceptedTermsVersion = DorlaLixConstants.TERMS_VERSION;
        // Instant.toString() yields an ISO-8601 UTC instant, the format getAcceptedTermsAt
        // documents.
        acceptedTermsAt = Instant.now().toString();
        ageBand = (band == null) ? AgeBand.UNSET : band;
        // All four consent fields change before a single save(), so the file never holds a partial
        // acceptance.
        privacyAcknowledged = true;
        save();
    }

    // --- GlobalWebcamDisplay defaults ------------------------------------

    /**
     * Save display startup parameters as new defaults.
     */
    public static void saveDisplayDefaults(int width, int height, float brightness, float opacity,
                                           int rotation, int pitch, int projectionDistance,
                                           int horizontalOffset, String audioMode,
                                           int appearance, boolean autoConnect) {
        // Values are stored as given, with no clamping or null check on any parameter.
        defaultDisplayWidth = width;
        defaultDisplayHeight = height;
        defaultBrightness = brightness;
        defaultOpacity = opacity;
        defaultRotation = rotation;
        defaultPitch = pitch;
        defaultProjectionDistance = projectionDistance;
        defaultHorizontalOffset = horizontalOffset;
        defaultAudioMode = audioMode;
        defaultAppearance = appearance;
        defaultAutoConnect = autoConnect;
        // Marks the values as custom so that save() writes the displayDefaults block and load()
        // restores it.
        hasCustomDisplayDefaults = true;
        save();
    }

    public static boolean hasCustomDefaults() {
        // True once defaults came from the file or from saveDisplayDefaults.
        return hasCustomDisplayDefaults;
    }

    public static int getDefaultDisplayWidth() {
        // Built-in value 5 unless overridden by the file or saveDisplayDefaults.
        return defaultDisplayWidth;
    }

    public static int getDefaultDisplayHeight() {
        return defaultDisplayHeight;
    }

    public static float getDefaultBrightness() {
        return defaultBrightness;
    }

    public static float getDefaultOpacity() {
        return defaultOpacity;
    }

    public static int getDefaultRotation() {
        return defaultRotation;
    }

    public static int getDefaultPitch() {
        return defaultPitch;
    }

    public static int getDefaultProjectionDistance() {
        return defaultProjectionDistance;
    }

    public static int getDefaultHorizontalOffset() {
        return defaultHorizontalOffset;
    }

    public static String getDefaultAudioMode() {
        // May be any string that was saved; no mode list is enforced.
        return defaultAudioMode;
    }

    public static int getDefaultAppearance() {
        return defaultAppearance;
    }

    public static boolean getDefaultAutoConnect() {
        return defaultAutoConnect;
    }

    /** Width in pixels for the current self-view size; 0 when hidden. */
    public static int getSelfViewWidth() {
        // Fixed widths per size; HIDDEN returns 0, which the height method uses to short-circuit.
        return switch (selfViewSize) {
            case SMALL -> 64;
            case MEDIUM -> 96;
            case HIDDEN -> 0;
        };
    }

    /** Height in pixels for the self-view at the given aspect ratio. */
    public static int getSelfViewHeight(int videoWidth, int videoHeight) {
        int w = getSelfViewWidth();
        // Returns 0 for a hidden view or non-positive video dimensions, which also avoids dividing
        // by zero.
        if (w == 0 || videoWidth <= 0 || videoHeight <= 0) {
            return 0;
        }
        // Integer division truncates. With MEDIUM (96) and 1280x720 video, 96*720/1280 = 54; with
        // 640x480 video it gives 96*480/640 = 72.
        return w * videoHeight / videoWidth;
    }

    /** Fixed height in pixels for the current self-view size; 0 when hidden. */
    public static int getSelfViewHeight() {
        // These heights equal the widths at 16:9: 64*9/16 = 36 and 96*9/16 = 54, the same values
        // the aspect-aware overload gives for 16:9 video.
        return switch (selfViewSize) {
            case SMALL -> 36;
            case MEDIUM -> 54;
            case HIDDEN -> 0;
        };
    }
}
