package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects interaction events in a queue and, every few seconds, sends the accumulated queue
 * to the API in one request. When the API asks to retry later, the failed batch is paused and
 * retried by the scheduler after a backoff delay.
 */
public class BatchService {

    /**
     * Also the first tick delay and the first argument given to the backoff, as 3000 ms.
     */
    static final int FLUSH_INTERVAL_SECONDS = 3;
    /** Upper bound for queued, not-yet-sent events during a long outage. */
    static final int MAX_QUEUED = 500;
    /** After this many failed attempts, a batch is given up. */
    static final int MAX_ATTEMPTS = 5;
    /** Upper bound for the final flush on shutdown. */
    static final int SHUTDOWN_FLUSH_SECONDS = 5;

    private final DiscordApi api;
    private final PlatformAdapter platform;

    private final ConcurrentLinkedQueue<InteractionTO> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Kept beside the queue because ConcurrentLinkedQueue.size() walks the whole queue. An offer
     * and its increment are separate steps, so the count can briefly trail the contents.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    private final ScheduledExecutorService batchScheduler;
    /**
     * Built from 3000 ms (one flush interval) and 120000 ms (two minutes).
     */
    private final BackoffPolicy backoff =
            new BackoffPolicy(TimeUnit.SECONDS.toMillis(FLUSH_INTERVAL_SECONDS), TimeUnit.MINUTES.toMillis(2));
    /** The batch waiting to be retried whole; null unless the last send asked to retry later. */
    private volatile PendingBatch pending;
    /**
     * Set once and never cleared here, so the overflow warning is logged at most once per service.
     */
    private volatile boolean warnedAboutOverflow;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this.api = api;
        this.platform = platform;
        this.batchScheduler = Executors.newScheduledThreadPool(1, new BatchThreadFactory());
        startBatchScheduler();
    }

    /** Records an event for the next batch. Never blocks the caller. */
    public void queueInteraction(InteractionTO interaction) {
        // Offer first, then count, then trim, so the trim sees this event in the count.
        messageQueue.offer(interaction);
        queueSize.incrementAndGet();
        trimQueue();
    }

    /**
     * Schedules the batch sender. {@link ScheduledExecutorService#scheduleAtFixedRate} guarantees
     * that ticks never overlap, so no additional synchronization between ticks is needed.
     */
    private void startBatchScheduler() {
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Sends the pending batch if its backoff has elapsed, otherwise builds a fresh one from the queue. */
    void tick() {
        try {
            // While a batch is pending, the queue is not drained, even between retries. New events
            // wait behind it and are bounded only by MAX_QUEUED.
            if (pending != null) {
                if (pending.isDue(System.currentTimeMillis())) {
                    send(pending);
                }
                return;
            }
            sendNextBatch();
        } catch (RuntimeException e) {
            // Scheduled tasks die permanently when they throw. We must catch every exception
            // here so that the flush keeps running even if a tick fails.
            platform.logSevere("Unexpected error while sending to Discord: " + e.getMessage());
        }
    }

    private void sendNextBatch() {
        List<InteractionTO> batch = drainQueue();
        if (batch.isEmpty()) {
            return;
        }
        // The id stays with the PendingBatch, so every retry resends the same id.
        send(new PendingBatch(batch, UUID.randomUUID().toString()));
    }

    private void send(PendingBatch batch) {
        // Counted before sending, so the fifth RETRY_LATER in a row gives the batch up.
        batch.recordAttempt();
        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());
        // Every outcome other than RETRY_LATER ends the batch, so the events are not resent.
        if (outcome != SendOutcome.RETRY_LATER) {
            settle();
            return;
        }
        if (batch.attempts() >= MAX_ATTEMPTS) {
            platform.logSevere("MC-Sync: gave up on " + batch.size() + " events after "
                    + batch.attempts() + " attempts.");
            settle();
            return;
        }
        // The due time is computed from the current clock plus the next backoff delay.
        batch.retryAfter(backoff.nextDelayMillis(), System.currentTimeMillis());
        // Published only after retryAfter, so tick never sees a batch without a due time.
        pending = batch;
    }

    /** Clears the pending batch after success or final failure. */
    private void settle() {
        pending = null;
        // Reset so the next batch starts again from the first delay.
        backoff.reset();
    }

    /** Takes everything out of the queue, so that events land in exactly one batch. */
    private List<InteractionTO> drainQueue() {
        List<InteractionTO> batch = new ArrayList<>();
        InteractionTO message;
        // Polls until empty, so events offered during the drain may still join this batch.
        while ((message = messageQueue.poll()) != null) {
            queueSize.decrementAndGet();
            batch.add(message);
        }
        return batch;
    }

    /** Keeps memory bounded during long outages by dropping the oldest events first. */
    private void trimQueue() {
        int dropped = 0;
        // The null check stops the loop if the counter runs ahead of the actual contents.
        while (queueSize.get() > MAX_QUEUED && messageQueue.poll() != null) {
            queueSize.decrementAndGet();
            dropped++;
        }
        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("MC-Sync: the connection to the API has been down for a while. "
                    + "Older events are being dropped so that memory does not fill up.");
        }
    }

    public void shutdown() {
        if (batchScheduler == null) {
            return;
        }
        // Let the flush run on the scheduler thread and wait at most a few seconds for it, so that
        // a stopping server never hangs on a slow API.
        batchScheduler.execute(new Runnable() {
            @Override
            public void run() {
                flushBeforeShutdown();
            }
        });
        batchScheduler.shutdown();
        try {
            // On timeout, shutdownNow interrupts the flush. Being a daemon, the thread cannot hold
            // the JVM open either way.
            if (!batchScheduler.awaitTermination(SHUTDOWN_FLUSH_SECONDS, TimeUnit.SECONDS)) {
                platform.logSevere("MC-Sync: the last batch did not get out -- the API is not answering.");
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            batchScheduler.shutdownNow();
            // Restores the interrupt flag for the stopping caller.
            Thread.currentThread().interrupt();
        }
    }

    /** Best-effort final flush, run on the scheduler thread of {@link #shutdown()}. */
    private void flushBeforeShutdown() {
        // Read the volatile field once. On the single scheduler thread, no tick can run during
        // this flush. Outcomes are ignored and nothing is retried.
        PendingBatch open = pending;
        if (open != null) {
            pending = null;
            api.sendInteractionBatch(open.interactions(), open.batchId());
        }
        List<InteractionTO> remaining = drainQueue();
        if (!remaining.isEmpty()) {
            api.sendInteractionBatch(remaining, UUID.randomUUID().toString());
        }
    }

    /** Runs the flush on a daemon thread so that it never prevents the server from stopping. */
    private static final class BatchThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            // Pool size 1 means ticks and the shutdown flush all run on this one thread.
            Thread thread = new Thread(runnable, "mc-sync-batch");
            thread.setDaemon(true);
            return thread;
        }
    }
}
