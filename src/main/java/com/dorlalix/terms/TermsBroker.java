package com.dorlalix.terms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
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
 * Posts terms acceptances to the DorlaLix backend. Results are only logged.
 */
public class TermsBroker {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    public TermsBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(class_156.method_18349())
            .build();
    }

    /**
     * Record one (player, terms version) acceptance with the backend.
     *
     * @param licenseKey   the server's license key (Bearer)
     * @param playerUuid   accepting player
     * @param playerName   accepting player's name
     * @param termsVersion version of the terms that were accepted
     * @param ageBand      age band, sent as given
     * @param acceptedAt   acceptance timestamp, sent as given
     * @param playerIp     player's connection IP, or null/blank to omit it
     * @return future completing once the POST settles; never exceptional
     */
    public CompletableFuture<Void> recordAcceptance(String licenseKey, UUID playerUuid,
                                                    String playerName, String termsVersion,
                                                    String ageBand, String acceptedAt,
                                                    String playerIp) {
        // The body fields are sent exactly as given; only the IP is optional.
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);
        body.addProperty("termsVersion", termsVersion);
        body.addProperty("ageBand", ageBand);
        body.addProperty("acceptedAt", acceptedAt);
        // A null or blank IP leaves the key out entirely rather than sending an empty value.
        if (playerIp != null && !playerIp.isBlank()) {
            body.addProperty("playerIp", playerIp);
        }
        // Event id: uuid:version:timestamp.
        body.addProperty("eventId", playerUuid + ":" + termsVersion + ":" + acceptedAt);

        // Connection setup is capped at 10s by the client, and the whole exchange at 30s here.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/terms-acceptance"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();

        // Callbacks run on the executor given to the client in the constructor, not on the
        // caller's thread.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> {
                // Any status of 400 or above is only logged. Nothing is retried, and the caller is
                // not told.
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.warn("Terms-acceptance API returned HTTP {} for {}: {}",
                        response.statusCode(), playerName, response.body());
                }
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.warn("Terms-acceptance record failed for {}: {}",
                    playerName, e.getMessage());
                return null;
            });
    }
}
