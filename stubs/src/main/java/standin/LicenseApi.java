// Part of the stand-in host (not the real licence service): the licence API, which refuses every licence.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The mod's backend API on 127.0.0.1. It never grants a licence: /trial, /activate and /validate
 * answer 403, and since no licence key is ever issued every call that needs one (/token, /share,
 * DELETE /share/{code}, /terms-acceptance, /sessions/report) answers 401. GET /check answers from
 * the settings given as arguments and computes updateRequired from the request's modVersion.
 *
 * <p>Arguments: {@code [--port N] [--port-file FILE] [--latest-version V] [--release-url URL]
 * [--min-version V]}. Port 0 (the default) takes a free port; the bound port is printed on standard
 * output and, with --port-file, written to that file.
 */
public final class LicenseApi {
    private final String latestVersion;
    private final String releaseUrl;
    private final String minVersion;

    LicenseApi(String latestVersion, String releaseUrl, String minVersion) {
        this.latestVersion = latestVersion;
        this.releaseUrl = releaseUrl;
        this.minVersion = minVersion;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>(Map.of(
                "--port", "0",
                "--latest-version", "0.12.1",
                "--release-url", "https://releases.example/dorlalix",
                "--min-version", "0.12.1"));
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("Usage: LicenseApi [--port N] [--port-file FILE] [--latest-version V] [--release-url URL] [--min-version V]");
            }
            opts.put(args[i], args[++i]);
        }
        LicenseApi api = new LicenseApi(opts.get("--latest-version"), opts.get("--release-url"), opts.get("--min-version"));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(opts.get("--port"))), 0);
        server.createContext("/", api::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.out.println(port);
        System.out.flush();
        if (opts.containsKey("--port-file")) {
            Path file = Path.of(opts.get("--port-file"));
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, port + "\n");
            Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
        System.err.println("[LicenseApi] listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            try (InputStream body = ex.getRequestBody()) {
                body.readAllBytes();
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            int status;
            JsonObject reply = new JsonObject();
            if (path.equals("/trial") || path.equals("/activate") || path.equals("/validate")) {
                status = method.equals("POST") ? 403 : 405;
                reply.addProperty("error", status == 403 ? refusal(path) : "Method not allowed");
            } else if (path.equals("/token") || path.equals("/share") || path.equals("/terms-acceptance")
                    || path.equals("/sessions/report")) {
                status = method.equals("POST") ? 401 : 405;
                reply.addProperty("error", status == 401 ? "No licence key is valid here" : "Method not allowed");
            } else if (path.startsWith("/share/") && path.length() > "/share/".length()) {
                status = method.equals("DELETE") ? 401 : 405;
                reply.addProperty("error", status == 401 ? "No licence key is valid here" : "Method not allowed");
            } else if (path.equals("/check")) {
                String modVersion = query(ex).get("modVersion");
                if (!method.equals("GET")) {
                    status = 405;
                    reply.addProperty("error", "Method not allowed");
                } else if (modVersion == null || modVersion.isBlank()) {
                    status = 400;
                    reply.addProperty("error", "modVersion is required");
                } else {
                    status = 200;
                    reply.addProperty("latestVersion", latestVersion);
                    reply.addProperty("releaseUrl", releaseUrl);
                    reply.addProperty("minVersion", minVersion);
                    reply.addProperty("updateRequired", compareVersions(modVersion, minVersion) < 0);
                }
            } else {
                status = 404;
                reply.addProperty("error", "Not found");
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            System.err.println("[LicenseApi] " + method + " " + path + " -> " + status);
        }
    }

    private static String refusal(String path) {
        return switch (path) {
            case "/trial" -> "The stand-in licence server grants no trial";
            case "/activate" -> "The stand-in licence server accepts no activation code";
            default -> "The stand-in licence server knows no licence key";
        };
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Compares dot-separated numeric versions part by part; missing or non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(number(pa, i), number(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
