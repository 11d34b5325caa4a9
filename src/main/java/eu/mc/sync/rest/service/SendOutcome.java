package eu.mc.sync.rest.service;

/**
 * How sending a batch of interactions went.
 */
public enum SendOutcome {

    /** The API took the batch. */
    SENT,

    /** The API refused the batch; sending it again would not help. */
    REJECTED,

    /** The API could not take the batch now; the same batch is to be sent again later. */
    RETRY_LATER
}
