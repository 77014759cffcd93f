package com.dorlalix.session;

import com.google.gson.Gson;
import com.dorlalix.DorlaLix;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Durable buffer of session events not yet reported to the backend: one JSON line per event in
 * {@code config/dorlalix/sessions.jsonl}. Synced events are removed from the file.
 *
 * <p>Thread-safety: every method is synchronized, since the server thread appends while the
 * reporter and the HTTP client threads load and mark.
 */
public class SessionLogStore {

    private final Path file;
    private final Gson gson = new Gson();

    public SessionLogStore() {
        // The full path is config/dorlalix/sessions.jsonl under the loader's config directory.
        this.file = DorlaLixLoaderAdapter.INSTANCE.getConfigDir().resolve("dorlalix").resolve("sessions.jsonl");
    }

    /** Appends one event; it stays until {@link #markSynced} names its id. */
    public synchronized void appendEvent(SessionEvent event) {
        try {
            Files.createDirectories(file.getParent());
            // Plain Gson emits no newlines, so each event stays on exactly one line and appends
            // never split a record.
            Files.writeString(file, gson.toJson(event) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            DorlaLix.LOGGER.error("[SessionLogStore] append failed: {}", e.getMessage());
        }
    }

    /** Every stored event not yet synced, oldest first; unreadable lines are skipped. */
    public synchronized List<SessionEvent> loadUnsynced() {
        List<SessionEvent> events = new ArrayList<>();
        if (!Files.exists(file)) return events;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Skips blank lines, such as an empty last line.
                if (line.isBlank()) continue;
                try {
                    events.add(gson.fromJson(line, SessionEvent.class));
                } catch (RuntimeException e) {
                    DorlaLix.LOGGER.warn("[SessionLogStore] skipping unreadable line: {}", e.getMessage());
                }
            }
        } catch (IOException e) {
            DorlaLix.LOGGER.error("[SessionLogStore] load failed: {}", e.getMessage());
        }
        return events;
    }

    /** Drops the events with these ids from the store. */
    public synchronized void markSynced(Collection<String> ids) {
        // Ids that are duplicated, or not in the store, have no effect.
        Set<String> synced = new HashSet<>(ids);
        List<String> kept = new ArrayList<>();
        // Only events that parse are rewritten, so unreadable lines are discarded by the next
        // markSynced.
        for (SessionEvent ev : loadUnsynced()) {
            if (!synced.contains(ev.id())) kept.add(gson.toJson(ev));
        }
        try {
            Path tmp = file.resolveSibling("sessions.jsonl.tmp");
            // An empty list leaves an empty file. The whole read-and-rewrite runs under the lock,
            // so no appendEvent can land between the read and the move and be lost.
            Files.write(tmp, kept, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DorlaLix.LOGGER.error("[SessionLogStore] mark synced failed: {}", e.getMessage());
        }
    }
}
