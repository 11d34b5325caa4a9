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

    /** Records that the API answered 401. */
    public static void markAuthenticationFailed() {
        AUTHENTICATION_FAILED.set(true);
    }

    /** @return whether the API has refused the token */
    public static boolean hasAuthenticationFailed() {
        return AUTHENTICATION_FAILED.get();
    }
}
