package com.dorlalix;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.LicenseApi;

/**
 * Runs the stand-in host as the README's start command does: the licence API stand-in on
 * 127.0.0.1 and standin.Host in its own JVM and working directory, fed an action script.
 */
public final class HostRun {
    public final String out;
    public final String log;
    /** The run's working directory; the mod's config files are under its config/. */
    public final Path dir;

    private HostRun(String out, String log, Path dir) {
        this.out = out;
        this.log = log;
        this.dir = dir;
    }

    /** The output from the first occurrence of {@code marker} on. */
    public String after(String marker) {
        int i = out.indexOf(marker);
        // The whole output goes into the failure so a missing marker can be traced.
        if (i < 0) throw new AssertionError("no \"" + marker + "\" in:\n" + out);
        return out.substring(i);
    }

    public String clientConfig() throws IOException {
        return Files.readString(dir.resolve("config/dorlalix-client.json"));
    }

    public static HostRun run(String script, String... apiArgs) throws Exception {
        Path dir = Files.createTempDirectory("dorlalix-host");
        Path portFile = dir.resolve("api.port");
        List<String> args = new ArrayList<>(List.of("--port-file", portFile.toString()));
        args.addAll(List.of(apiArgs));
        // The port file is read right after this call, so main has to have written it before
        // returning.
        LicenseApi.main(args.toArray(String[]::new));

        // A free UDP port for the voice relay, so a run never collides with another one.
        Path configDir = Files.createDirectories(dir.resolve("config/dorlalix"));
        // Port 0 lets the system pick a free UDP port. The probe socket is closed before the host
        // starts, so the host can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            Files.writeString(configDir.resolve("config.properties"), "voice_relay_port=" + probe.getLocalPort() + "\n");
        }

        // Runs the same java binary as the test JVM, falling back to java on the PATH.
        String java = ProcessHandle.current().info().command().orElse("java");
        // The logger writes to stderr, which lands in log.txt. The debug level is what puts the
        // relay line into run.log.
        ProcessBuilder pb = new ProcessBuilder(java, "-Dorg.slf4j.simpleLogger.log.dorlalix=debug",
                "-cp", System.getProperty("java.class.path"), "standin.Host")
                .directory(dir.toFile())
                .redirectOutput(dir.resolve("out.txt").toFile())
                .redirectError(dir.resolve("log.txt").toFile());
        pb.environment().put("DORLALIX_API_URL", "http://127.0.0.1:" + Files.readString(portFile).strip());
        Process process = pb.start();
        process.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
        // Closing stdin marks the end of the script for the host.
        process.getOutputStream().close();
        // A host that has not stopped after 120 s is killed, and the run fails.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("standin.Host did not stop");
        }
        return new HostRun(Files.readString(dir.resolve("out.txt")), Files.readString(dir.resolve("log.txt")), dir);
    }
}
