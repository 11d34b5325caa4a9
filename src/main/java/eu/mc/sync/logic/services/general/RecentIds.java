package eu.mc.sync.logic.services.general;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A bounded memory of the ids seen last, so that a delivery seen twice is handled once. Thread-safe.
 */
public final class RecentIds {

    /** How many ids are remembered when no capacity is given. */
    static final int DEFAULT_CAPACITY = 1024;

    private final int capacity;
    private final Set<String> seen = new LinkedHashSet<>();

    public RecentIds() {
        this(DEFAULT_CAPACITY);
    }

    public RecentIds(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Remembers the id.
     *
     * @param id the id of a delivery
     * @return {@code true} the first time, {@code false} while the id is still among the last ones seen
     */
    public synchronized boolean isNew(String id) {
        if (!seen.add(id)) {
            return false;
        }
        if (seen.size() > capacity) {
            Iterator<String> oldest = seen.iterator();
            oldest.next();
            oldest.remove();
        }
        return true;
    }
}
