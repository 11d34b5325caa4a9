package eu.mc.sync.logic.services.general;

/**
 * The wait before the next try: starts at the initial delay and doubles with every failure, up to the maximum.
 */
public final class BackoffPolicy {

    private final long initialMillis;
    private final long maxMillis;
    private long nextMillis;

    public BackoffPolicy(long initialMillis, long maxMillis) {
        this.initialMillis = initialMillis;
        this.maxMillis = maxMillis;
        this.nextMillis = initialMillis;
    }

    /** @return the delay before the next try; every call doubles the one after it, up to the maximum */
    public synchronized long nextDelayMillis() {
        long delay = nextMillis;
        nextMillis = Math.min(maxMillis, nextMillis * 2);
        return delay;
    }

    /** Starts over at the initial delay, after a success. */
    public synchronized void reset() {
        nextMillis = initialMillis;
    }
}
