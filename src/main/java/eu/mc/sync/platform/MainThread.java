package eu.mc.sync.platform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a piece of work on the server's main thread and waits a bounded time for its outcome.
 */
public final class MainThread {

    private MainThread() {
    }

    /** Work that must run on the main thread. */
    public interface Work {

        /** @return what the work came to */
        CommandOutcome call();
    }

    /** Hands a task to the main thread. */
    public interface Scheduler {

        /** @param task the task the main thread is to run */
        void run(Runnable task);
    }

    /**
     * @param scheduler      hands the work to the main thread
     * @param work           the work
     * @param timeoutSeconds how long to wait for it
     * @return the work's outcome, or a failed outcome saying why it never ran
     */
    public static CommandOutcome call(final Scheduler scheduler, final Work work, final int timeoutSeconds) {
        final CompletableFuture<CommandOutcome> outcome = new CompletableFuture<>();
        try {
            scheduler.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        outcome.complete(work.call());
                    } catch (Throwable t) {
                        outcome.completeExceptionally(t);
                    }
                }
            });
            return outcome.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return CommandOutcome.failed("The server did not get to it within " + timeoutSeconds + " seconds.");
        } catch (ExecutionException e) {
            return CommandOutcome.failed("Failed on the server: " + reason(e.getCause()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CommandOutcome.failed("Interrupted while waiting for the server.");
        } catch (RuntimeException e) {
            return CommandOutcome.failed("The server did not take it: " + reason(e));
        }
    }

    private static String reason(final Throwable t) {
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
