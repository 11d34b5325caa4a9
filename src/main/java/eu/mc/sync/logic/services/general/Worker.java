package eu.mc.sync.logic.services.general;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * One daemon thread that runs submitted tasks in order, so it never keeps the server from stopping.
 */
public final class Worker {

    private final ExecutorService executor;

    public Worker(final String threadName) {
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Queues a task.
     *
     * @param task the task to run
     * @return {@code false} once the worker is shut down
     */
    public boolean submit(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException shutDown) {
            return false;
        }
    }

    /**
     * Takes no more tasks, waits up to the given time for the running ones, then stops them.
     *
     * @param timeoutSeconds how long to wait
     */
    public void shutdown(int timeoutSeconds) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
