package com.dorlalix.session;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SessionLogStoreTest {

    @Test
    void unsyncedEventsSurviveARestartUntilMarkedSynced() {
        SessionLogStore store = new SessionLogStore();
        // The store's file persists between tests, so anything left unsynced is marked synced
        // first. The counts below then see only this test's events.
        store.markSynced(store.loadUnsynced().stream().map(SessionEvent::id).toList());
        SessionLog log = new SessionLog(store);
        UUID player = UUID.randomUUID();
        log.recordStart(player, "Dev", List.of("WEBCAM"), "Linux", "6.1", "amd64");
        log.recordSupportClose(player, "Dev", 12);

        // The next start reads the same file.
        List<SessionEvent> loaded = new SessionLogStore().loadUnsynced();
        assertEquals(List.of(SessionEvent.Type.SESSION_START, SessionEvent.Type.SUPPORT_CLOSE),
                loaded.stream().map(SessionEvent::type).toList());
        assertEquals(List.of("WEBCAM"), loaded.get(0).kinds());
        assertEquals(12, loaded.get(1).viewSeconds());

        // Marking only the first event, and through a new instance, leaves just the second
        // unsynced on disk.
        new SessionLogStore().markSynced(List.of(loaded.get(0).id()));
        assertEquals(List.of(loaded.get(1)), new SessionLogStore().loadUnsynced());
    }

    @Test
    void concurrentAppendsAreAllKept() throws Exception {
        SessionLogStore store = new SessionLogStore();
        store.markSynced(store.loadUnsynced().stream().map(SessionEvent::id).toList());
        // 4 threads x 50 appends = 200 events. Any lost append shows up as a lower count.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    store.appendEvent(SessionEvent.supportClose(UUID.randomUUID().toString(), "Dev", i, "ts"));
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        assertEquals(200, store.loadUnsynced().size());
    }
}
