/*
 * Builds JSON requests for the license API, sends them asynchronously with java.net.http and maps
 * the JSON replies into records. The POST endpoints share executePost, which adds a bearer header
 * when a token is given and turns any status of 400 or above into a RuntimeException carrying the
 * server's "error" message. The update check builds its own GET request. Every method returns a
 * CompletableFuture, so HTTP errors, timeouts and missing required fields show up as exceptional
 * completion rather than thrown exceptions.
 */
package com.dorlalix.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.session.SessionEvent;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;

/**
 * HTTP client for the DorlaLix license API.
 * Covers /trial, /activate, /validate, /check and /sessions/report endpoints.
 */
public class LicenseValidator {

    /**
     * Endpoint paths are appended by plain string concatenation, so the request URL is this value
     * followed directly by a path such as "/trial".
     */
    private final String apiBaseUrl;
    private final HttpClient httpClient;
    /**
     * Only used to serialize request bodies, while replies are parsed with JsonParser.
     */
    private final Gson gson = new GsonBuilder().create();

    public LicenseValidator(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        // The 10-second limit covers only opening the connection, and each request sets its own
        // overall timeout: 15 seconds for the check and 30 seconds for POST requests. The executor
        // passed here runs the client's asynchronous work.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(class_156.method_18349())
                .build();
    }

    // === Response DTOs ===

    public record TrialResponse(
        String licenseKey,
        double credit,
        boolean expiresWhenExhausted
    ) {}

    public record ActivateResponse(
        String licenseKey,
        String expiresAt
    ) {}

    /**
     * Only valid and state are required in the reply, and the other fields are null or false when
     * the reply omits them.
     */
    public record ValidateResponse(
        boolean valid,
        String state,
        String expiresAt,
        String graceEnds,
        boolean updateRequired,
        String minVersion,
        String latestVersion,
        String releaseUrl
    ) {}

    public record CheckResponse(
        String latestVersion,
        String releaseUrl,
        String minVersion,
        boolean updateRequired
    ) {}

    // === Public API ===

    public CompletableFuture<TrialResponse> provisionTrial(String serverId, String serverName, String modVersion) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("serverName", serverName);
        body.addProperty("minecraftVersion", DorlaLixConstants.MINECRAFT_VERSION);
        body.addProperty("modVersion", modVersion);
        body.addProperty("loader", DorlaLixConstants.LOADER_NAME);

        // A reply missing any of the three fields makes obj.get return null, so the chained call
        // throws and the future completes exceptionally.
        return executePost("/trial", body, null).thenApply(json -> {
            JsonObject obj = json.getAsJsonObject();
            return new TrialResponse(
                obj.get("licenseKey").getAsString(),
                obj.get("credit").getAsDouble(),
                obj.get("expiresWhenExhausted").getAsBoolean()
            );
        });
    }

    public CompletableFuture<ActivateResponse> activate(String code, String serverId,
                                                          String operatorUuid, String operatorName) {
        JsonObject body = new JsonObject();
        body.addProperty("activationCode", code);
        body.addProperty("serverId", serverId);
        // Sent as true with the fixed version "1.1" on every activation request.
        body.addProperty("withdrawalWaiverAccepted", true);
        body.addProperty("waiverVersion", "1.1");
        // Null operator details are left out of the body instead of being sent as JSON null.
        if (operatorUuid != null) body.addProperty("operatorUuid", operatorUuid);
        if (operatorName != null) body.addProperty("operatorName", operatorName);

        return executePost("/activate", body, null).thenApply(json -> {
            JsonObject obj = json.getAsJsonObject();
            return new ActivateResponse(
                obj.get("licenseKey").getAsString(),
                obj.get("expiresAt").getAsString()
            );
        });
    }

    public CompletableFuture<ValidateResponse> validate(String licenseKey, String serverId,
                                                          String modVersion,
                                                          int activeStreamers, int totalPlayers) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("modVersion", modVersion);
        body.addProperty("minecraftVersion", DorlaLixConstants.MINECRAFT_VERSION);
        body.addProperty("loader", DorlaLixConstants.LOADER_NAME);
        body.addProperty("activeStreamers", activeStreamers);
        body.addProperty("totalPlayers", totalPlayers);

        // The license key is sent as the bearer token, not in the body.
        return executePost("/validate", body, licenseKey).thenApply(json -> {
            JsonObject obj = json.getAsJsonObject();
            return new ValidateResponse(
                obj.get("valid").getAsBoolean(),
                obj.get("state").getAsString(),
                obj.has("expiresAt") && !obj.get("expiresAt").isJsonNull() ? obj.get("expiresAt").getAsString() : null,
                obj.has("graceEnds") && !obj.get("graceEnds").isJsonNull() ? obj.get("graceEnds").getAsString() : null,
                obj.has("updateRequired") && !obj.get("updateRequired").isJsonNull() && obj.get("updateRequired").getAsBoolean(),
                obj.has("minVersion") && !obj.get("minVersion").isJsonNull() ? obj.get("minVersion").getAsString() : null,
                obj.has("latestVersion") && !obj.get("latestVersion").isJsonNull() ? obj.get("latestVersion").getAsString() : null,
                obj.has("releaseUrl") && !obj.get("releaseUrl").isJsonNull() ? obj.get("releaseUrl").getAsString() : null
            );
        });
    }

    /**
     * GET /check — lightweight version check (no auth required).
     * Returns latest version info and whether the caller's version is outdated.
     */
    public CompletableFuture<CheckResponse> checkForUpdates(String modVersion, String minecraftVersion) {
        // Each value is URL-encoded, so for example a version "1.0 beta" is sent as "1.0+beta".
        String query = "?modVersion=" + URLEncoder.encode(modVersion, StandardCharsets.UTF_8)
                     + "&minecraftVersion=" + URLEncoder.encode(minecraftVersion, StandardCharsets.UTF_8)
                     + "&loader=" + URLEncoder.encode(DorlaLixConstants.LOADER_NAME, StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/check" + query))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // Unlike executePost, this path does not log the error body or read an "error"
                // message.
                if (response.statusCode() >= 400) {
                    throw new RuntimeException("Update check failed: HTTP " + response.statusCode());
                }
                JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                return new CheckResponse(
                    obj.has("latestVersion") && !obj.get("latestVersion").isJsonNull() ? obj.get("latestVersion").getAsString() : null,
                    obj.has("releaseUrl") && !obj.get("releaseUrl").isJsonNull() ? obj.get("releaseUrl").getAsString() : null,
                    obj.has("minVersion") && !obj.get("minVersion").isJsonNull() ? obj.get("minVersion").getAsString() : null,
                    obj.has("updateRequired") && !obj.get("updateRequired").isJsonNull() && obj.get("updateRequired").getAsBoolean()
                );
            });
    }

    /**
     * POST /sessions/report — sends a batch of session events, authenticated
     * with the license key.
     *
     * Returns the ids the backend acknowledged; if the response carries no
     * "synced" list, every sent event is treated as acknowledged.
     */
    public CompletableFuture<List<String>> reportSessions(String licenseKey, List<SessionEvent> events) {
        // Optional event fields are left out when null, and kinds is also left out when its list
        // is empty.
        JsonArray arr = new JsonArray();
        for (SessionEvent ev : events) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", ev.id());
            obj.addProperty("ts", ev.ts());
            obj.addProperty("type", ev.type().wireName);
            obj.addProperty("playerUuid", ev.playerUuid());
            if (ev.playerName() != null) obj.addProperty("playerName", ev.playerName());
            if (ev.kinds() != null && !ev.kinds().isEmpty()) {
                JsonArray kinds = new JsonArray();
                for (String k : ev.kinds()) kinds.add(k);
                obj.add("kinds", kinds);
            }
            if (ev.os() != null) obj.addProperty("os", ev.os());
            if (ev.osVersion() != null) obj.addProperty("osVersion", ev.osVersion());
            if (ev.osArch() != null) obj.addProperty("osArch", ev.osArch());
            if (ev.viewing() != null) obj.addProperty("viewing", ev.viewing());
            if (ev.viewSeconds() != null) obj.addProperty("viewSeconds", ev.viewSeconds());
            arr.add(obj);
        }
        JsonObject body = new JsonObject();
        body.add("events", arr);

        return executePost("/sessions/report", body, licenseKey).thenApply(json -> {
            List<String> synced = new ArrayList<>();
            try {
                JsonObject resp = json.getAsJsonObject();
                JsonElement syncedEl = resp.get("synced");
                // Primitive entries are read as strings, so {"synced":["a",1]} gives ["a","1"],
                // and objects or arrays inside the list are skipped. An empty array returns an
                // empty list, meaning nothing was acknowledged.
                if (syncedEl != null && syncedEl.isJsonArray()) {
                    for (JsonElement el : syncedEl.getAsJsonArray()) {
                        if (el != null && el.isJsonPrimitive()) synced.add(el.getAsString());
                    }
                    return synced;
                }
            } catch (Exception ignored) {
                // fall through to optimistic ack
            }
            // No usable ack list: treat every event as synced.
            for (SessionEvent ev : events) synced.add(ev.id());
            return synced;
        });
    }

    // === HTTP helpers ===

    private CompletableFuture<JsonElement> executePost(String path, JsonObject body,
                                                        String bearerToken) {
        var builder = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + path))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));

        // The trial and activation requests pass null here, so they go without an Authorization
        // header.
        if (bearerToken != null) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }

        return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() >= 400) {
                    // The full response body is logged before the exception is built.
                    DorlaLix.LOGGER.error("License API error {}: {}", response.statusCode(), response.body());
                    String message = "License API error " + response.statusCode();
                    try {
                        // A body that is a JSON object with an "error" field replaces the generic
                        // text. Otherwise the message stays generic, for example "License API
                        // error 403".
                        JsonObject errObj = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (errObj.has("error")) {
                            message = errObj.get("error").getAsString();
                        }
                    } catch (Exception ignored) {}
                    throw new RuntimeException(message);
                }
                // A successful reply whose body is not valid JSON makes parsing throw, which
                // completes the future exceptionally.
                return JsonParser.parseString(response.body());
            });
    }
}
