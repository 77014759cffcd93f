// Stand-in for Minecraft's Util (net.minecraft.class_156) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class class_156 {
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Worker-Main-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private class_156() {}

    /** The shared background worker pool (getMainWorkerExecutor). */
    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }
}
