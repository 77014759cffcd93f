package com.dorlalix.token;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;

/**
 * Client for the DorlaLix broker API token endpoint.
 * POSTs to {apiBaseUrl}/token with license key auth.
 */
public class TokenBroker {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    public TokenBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(class_156.method_18349())
            .build();
    }

    /**
     * Request a join token for a player.
     *
     * @param licenseKey your server's license key
     * @param serverId   the server's ID (also used to name the room)
     * @param playerUuid the player's UUID
     * @param playerName the player's display name
     * @return future resolving to the token response; on failure the response carries an error message
     */
    public CompletableFuture<TokenResponse> requestToken(String licenseKey, String serverId,
                                                         UUID playerUuid, String playerName) {
        // The room name is derived from serverId, e.g. serverId "abc" gives "dorlalix-abc". The
        // same value is rebuilt for the response.
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);
        body.addProperty("roomName", "dorlalix-" + serverId);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/token"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // HTTP errors become an error response instead of a failed future, so callers only
                // need to check hasError().
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.error("Token API error {}: {}", response.statusCode(), response.body());
                    return new TokenResponse(null, null, null, 0,
                        "Token request failed: HTTP " + response.statusCode());
                }
                // A 2xx body missing token, serverUrl or expiresIn, or one that is not a JSON
                // object, throws here. That lands in exceptionally() below.
                JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                return new TokenResponse(
                    obj.get("token").getAsString(),
                    obj.get("serverUrl").getAsString(),
                    "dorlalix-" + serverId,
                    obj.get("expiresIn").getAsInt(),
                    null);
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Token request failed: {}", e.getMessage());
                return new TokenResponse(null, null, null, 0, e.getMessage());
            });
    }

}
