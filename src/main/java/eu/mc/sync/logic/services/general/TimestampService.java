package eu.mc.sync.logic.services.general;

import java.time.ZonedDateTime;

/**
 * The one clock every interaction is stamped with.
 */
public final class TimestampService {

    private TimestampService() {
    }

    /** @return the current time in the server's zone */
    public static ZonedDateTime get() {
        return ZonedDateTime.now();
    }
}
