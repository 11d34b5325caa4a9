package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.List;

/**
 * One batch of interactions on its way to the API, kept whole with its id so that a retry sends the same batch again.
 */
final class PendingBatch {

    private final List<InteractionTO> interactions;
    private final String batchId;
    private int attempts;
    private long dueAtMillis;

    PendingBatch(List<InteractionTO> interactions, String batchId) {
        this.interactions = interactions;
        this.batchId = batchId;
    }

    List<InteractionTO> interactions() {
        return interactions;
    }

    String batchId() {
        return batchId;
    }

    int size() {
        return interactions.size();
    }

    /** Counts one more attempt to send the batch. */
    void recordAttempt() {
        attempts++;
    }

    int attempts() {
        return attempts;
    }

    /** Holds the batch back until the delay has passed. */
    void retryAfter(long delayMillis, long nowMillis) {
        dueAtMillis = nowMillis + delayMillis;
    }

    /** @return whether the batch may be sent again */
    boolean isDue(long nowMillis) {
        return nowMillis >= dueAtMillis;
    }
}
