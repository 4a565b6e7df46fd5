package ads.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the ad code's background work off the main thread, one task after another.
 */
public final class AsyncRunner {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ads-async");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncRunner() {
    }

    public static void run(Runnable task) {
        executor.execute(task);
    }
}
