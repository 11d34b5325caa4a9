package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.util.List;

/**
 * Where the pending outgoing requests come from and where their results
 * go.
 */
public interface HttpTransport {

    /**
     * The requests the backend has pending for this server.
     */
    List<HttpRequestTO> fetchPending();

    /**
     * Hands the result of a request back to the backend.
     */
    boolean report(String requestId, HttpResultTO result);
}
