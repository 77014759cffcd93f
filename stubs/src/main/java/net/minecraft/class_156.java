// Stand-in for Minecraft's Util (net.minecraft.class_156) in the stand-in host, not the real thing.
package net.minecraft;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public final class class_156 {
    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * Always four threads here; Minecraft sizes this pool from the processor count.
     */
    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Worker-Main-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private class_156() {}

    /** getOperatingSystem() */
    public static class_158 method_668() {
        return class_158.OS;
    }

    /** The shared background worker pool (getMainWorkerExecutor). */
    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }

    /** Stand-in for Util.OperatingSystem (net.minecraft.class_156.class_158): there is no browser, so opening a link logs it. */
    public static final class class_158 {
        private static final class_158 OS = new class_158();

        private class_158() {}

        /** open(uri) */
        public void method_673(URI uri) {
            LoggerFactory.getLogger("standin").info("Would open {} in the browser", uri);
        }
    }
}
