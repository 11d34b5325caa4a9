package eu.mc.sync.rest.service;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Remembers, for the whole process, that the API refused the token. After that no further call is made: a wrong token
 * does not get better by asking again.
 */
public final class ApiErrorState {

    private static final AtomicBoolean AUTHENTICATION_FAILED = new AtomicBoolean();

    private ApiErrorState() {
    }

    /**
     * Records that the API answered 401.
     *
     * @return {@code true} for the first caller only, so that the refusal is reported once however many calls met it
     */
    public static boolean markAuthenticationFailed() {
        return AUTHENTICATION_FAILED.compareAndSet(false, true);
    }

    /** @return whether the API has refused the token */
    public static boolean hasAuthenticationFailed() {
        return AUTHENTICATION_FAILED.get();
    }
}
