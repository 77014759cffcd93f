/*
 * Client for the backend's share endpoints, authenticating each request with the license key as a
 * bearer token. mintShare POSTs the server id, player and kinds as JSON to /share and maps the
 * reply into a ShareResponse; revokeShare sends DELETE to /share/{code}. Neither returned future
 * completes exceptionally from HTTP or parse failures: mintShare reports them through the error
 * field of ShareResponse, while revokeShare only logs them.
 */
package com.dorlalix.share;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;

public class ShareBroker {

    /**
     * Used as a plain string prefix: a base of "/api" yields "/api/share" and "/api/share/CODE",
     * so a trailing slash on the base would produce a doubled one.
     */
    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson;

    public ShareBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.gson = new GsonBuilder().create();
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(class_156.method_18349())
            .build();
    }

    public CompletableFuture<ShareResponse> mintShare(
        String licenseKey, String serverId,
        UUID playerUuid, String playerName, List<String> kinds
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);

        JsonArray kindsArr = new JsonArray();
        // A null kinds list throws NullPointerException here, synchronously from mintShare,
        // instead of completing the returned future.
        for (String k : kinds) {
            kindsArr.add(k);
        }
        body.add("kinds", kindsArr);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/share"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // Any status of 400 or more yields a ShareResponse with null code and URL, expiry
                // 0 and a message such as "Share request failed: HTTP 403"; lower statuses are
                // parsed as success.
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.error("Share API error {}: {}", response.statusCode(), response.body());
                    return new ShareResponse(null, null, 0L, "Share request failed: HTTP " + response.statusCode());
                }
                // A missing code, viewerUrl or expiresAt field, or a body that is not a JSON
                // object, throws here; that completes the stage exceptionally and the handler
                // below turns it into an error ShareResponse.
                JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                return new ShareResponse(
                    obj.get("code").getAsString(),
                    obj.get("viewerUrl").getAsString(),
                    parseExpiresAt(obj.get("expiresAt").getAsString()),
                    null
                );
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Share request failed: {}", e.getMessage());
                return new ShareResponse(null, null, 0L, e.getMessage());
            });
    }

    /**
     * Tells the backend a share code is no longer valid. Failures are logged, not propagated.
     */
    public CompletableFuture<Void> revokeShare(String licenseKey, String code) {
        // The code is appended unencoded, so characters not legal in a URI make URI.create throw
        // before any request is sent.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/share/" + code))
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .DELETE()
            .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .thenAccept(response -> {
                // Errors are only logged; the returned future still completes normally.
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.warn("Share revoke API returned HTTP {} for code {}", response.statusCode(), code);
                }
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Share revoke failed: {}", e.getMessage());
                return null;
            });
    }

    /**
     * Converts an ISO-8601 instant to epoch milliseconds, e.g. "1970-01-01T00:00:01Z" gives 1000.
     */
    private static long parseExpiresAt(String iso) {
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (DateTimeParseException e) {
            // Fall back to 6 hours from now if parsing fails
            return System.currentTimeMillis() + Duration.ofHours(6).toMillis();
        }
    }
}
