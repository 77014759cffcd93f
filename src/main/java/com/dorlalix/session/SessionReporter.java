package com.dorlalix.session;

import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseValidator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background uploader that periodically drains unsynced session-log events and reports
 * them through the {@link LicenseValidator}. Events are only marked synced once the
 * backend acknowledges them, so failed uploads are retried on a later tick.
 *
 * <p>Cadence is 5 minutes.
 */
public class SessionReporter {

    /**
     * 5 * 60 = 300 seconds between the end of one flush tick and the start of the next.
     */
    private static final int FLUSH_INTERVAL_SECONDS = 5 * 60;
    private static final int MAX_BATCH_SIZE = 500;

    private final SessionLogStore store;
    private final LicenseValidator validator;
    private final LicenseManager licenseManager;

    private ScheduledExecutorService scheduler;
    private final AtomicBoolean inflight = new AtomicBoolean(false);

    public SessionReporter(SessionLogStore store, LicenseValidator validator, LicenseManager licenseManager) {
        this.store = store;
        this.validator = validator;
        this.licenseManager = licenseManager;
    }

    public void start() {
        // Calling start again while running is a no-op; after stop() a new scheduler is created.
        if (scheduler != null && !scheduler.isShutdown()) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DorlaLix-SessionReporter");
            // Daemon thread so a pending tick never keeps the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(
            this::tick,
            FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS
        );
        DorlaLix.LOGGER.info("[SessionReporter] started (flush every {}s)", FLUSH_INTERVAL_SECONDS);
    }

    /**
     * Stops the scheduler and performs a synchronous best-effort final flush so pending
     * events aren't left behind. Safe to call twice.
     */
    public void stop() {
        if (scheduler == null) return;
        scheduler.shutdown();
        try {
            // The scheduler is shut down first so no new tick begins, then one more batch is sent
            // and waited on. If a tick is still in flight, this call returns at once and its
            // events wait for the next start.
            flushOnce().join();
        } catch (Exception ignored) {
            // Best-effort final flush.
        }
        try {
            // Waits up to 5 seconds for a running tick before interrupting it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }
        scheduler = null;
        DorlaLix.LOGGER.info("[SessionReporter] stopped");
    }

    /** Schedules a flush in about one second. */
    public void nudge() {
        ScheduledExecutorService s = scheduler;
        if (s == null || s.isShutdown()) return;
        try {
            s.schedule(this::tick, 1, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {
            // Scheduler is shutting down; final flush on stop() will handle it.
        }
    }

    /**
     * Catches everything because an exception escaping a fixed-delay task would cancel all later
     * runs.
     */
    private void tick() {
        try {
            flushOnce();
        } catch (Throwable t) {
            DorlaLix.LOGGER.error("[SessionReporter] tick failed: {}", t.getMessage());
        }
    }

    /**
     * Posts a single batch (up to {@link #MAX_BATCH_SIZE}). No-ops if there's no license,
     * no pending events, or another flush is already running. Returns a future that
     * completes when the flush resolves — failures are logged, not propagated.
     */
    public CompletableFuture<Void> flushOnce() {
        String licenseKey = licenseManager.getLicenseKey();
        if (licenseKey == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The inflight flag lets only one flush run at a time; a tick or nudge that overlaps
        // simply skips rather than queueing.
        if (!inflight.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        try {
            List<SessionEvent> all = store.loadUnsynced();
            if (all.isEmpty()) {
                inflight.set(false);
                return CompletableFuture.completedFuture(null);
            }
            // A view of at most 500 events, e.g. 1200 pending gives 500 now and the rest on later
            // ticks; only acknowledged ids are marked, so unacknowledged ones are sent again.
            List<SessionEvent> batch = all.size() > MAX_BATCH_SIZE ? all.subList(0, MAX_BATCH_SIZE) : all;
            return validator.reportSessions(licenseKey, batch)
                .thenAccept(syncedIds -> {
                    if (syncedIds != null && !syncedIds.isEmpty()) {
                        store.markSynced(syncedIds);
                        DorlaLix.LOGGER.info("[SessionReporter] flushed {}/{} events", syncedIds.size(), batch.size());
                    }
                })
                .exceptionally(e -> {
                    // Don't drop the events; next tick will retry.
                    DorlaLix.LOGGER.warn("[SessionReporter] flush failed ({} events buffered, will retry): {}", batch.size(), e.getMessage());
                    return null;
                })
                .whenComplete((r, e) -> inflight.set(false));
        } catch (RuntimeException e) {
            // A load or call that throws before the future exists must not leave the flag set.
            inflight.set(false);
            throw e;
        }
    }

    public SessionLogStore getStore() { return store; }
}
