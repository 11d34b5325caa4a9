package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes the HTTP requests that the backend issued to continue a flow.
 * <p>
 * Requests are sent only on the worker thread: a blocking network call on
 * the server's main thread would freeze the world.
 * </p>
 */
public class RemoteHttpService {

    /** How long shutdown waits for the worker. */
    static final int SHUTDOWN_TIMEOUT_SECONDS = 12;

    private final PlatformAdapter platform;
    private final HttpTransport transport;
    private final HttpPolicy policy;
    private final HttpCaller caller;
    /**
     * A single worker thread runs every request and fetch, which is why unreported can be a plain
     * HashMap.
     */
    private final Worker worker = new Worker("mc-sync-http");
    private final RecentIds handled = new RecentIds();
    /** Results the backend did not take, reported again when their request comes back. Worker thread only. */
    private final Map<String, HttpResultTO> unreported = new HashMap<String, HttpResultTO>();

    public RemoteHttpService(PlatformAdapter platform, HttpTransport transport) {
        // The policy is built once from the platform settings, so this instance keeps the
        // http.mode and http.allow values read at construction.
        this(platform, transport, new HttpPolicy(platform.getHttpMode(), platform.getAllowedHttpHosts()),
                new HttpCaller());
    }

    RemoteHttpService(PlatformAdapter platform, HttpTransport transport,
            HttpPolicy policy, HttpCaller caller) {
        this.platform = platform;
        this.transport = transport;
        this.policy = policy;
        this.caller = caller;
    }

    /** Whether this server may send outgoing requests at all. */
    public boolean isEnabled() {
        return policy.isEnabled();
    }

    /**
     * Queues a request for execution. No-op on requests that are not
     * complete.
     */
    public void submit(final HttpRequestTO request) {
        // An incomplete request is dropped here without any report to the backend.
        if (request == null || !request.isComplete()) {
            return;
        }
        boolean accepted = worker.submit(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        });
        if (!accepted) {
            platform.logDebug("Request no longer accepted: this server is shutting down.");
        }
    }

    /**
     * Fetches the pending requests from the backend and begins to execute
     * them. Does nothing while outgoing requests are not enabled.
     */
    public void drainPending() {
        // While disabled, pending requests are not fetched at all and stay with the backend.
        if (!policy.isEnabled()) {
            return;
        }
        boolean accepted = worker.submit(new Runnable() {
            @Override
            public void run() {
                fetchAndExecute();
            }
        });
        if (!accepted) {
            platform.logDebug("Request collection no longer accepted: this server is shutting down.");
        }
    }

    public void shutdown() {
        worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
    }

    private void fetchAndExecute() {
        List<HttpRequestTO> pending = transport.fetchPending();
        if (pending == null) {
            return;
        }
        for (HttpRequestTO request : pending) {
            // Null or incomplete entries in the answer are skipped, and the rest still run.
            if (request != null && request.isComplete()) {
                execute(request);
            }
        }
    }

    /**
     * Sends one request and reports the result. Errors are reported instead
     * of terminating the worker loop.
     */
    void execute(HttpRequestTO request) {
        // A request already handled here is not performed twice; a result the backend did not take is sent again.
        if (!handled.isNew(request.getId())) {
            // The result is removed before the report. If the backend refuses it again, report()
            // puts it back for the next delivery.
            HttpResultTO unreportedResult = unreported.remove(request.getId());
            if (unreportedResult != null) {
                report(request.getId(), unreportedResult);
                return;
            }
            platform.logDebug("Request " + request.getId() + " was already here; not repeating it.");
            return;
        }
        String refusal = policy.refuse(request.getMethod(), request.getUrl());
        if (refusal != null) {
            platform.logInfo("Outgoing request refused (http.mode="
                    + policy.getMode() + "): " + refusal);
            // A refusal is reported as forbidden so the backend still gets an answer. The id
            // already counts as handled, so the request is never retried here.
            report(request.getId(), HttpResultTO.forbidden(refusal));
            return;
        }
        platform.logInfo("Outgoing request from a flow: "
                + request.getMethod() + " " + request.getUrl());
        HttpResultTO result;
        try {
            result = caller.call(request, policy);
        } catch (RuntimeException ex) {
            result = HttpResultTO.failed("Request failed: " + ex.getMessage());
        }
        report(request.getId(), result);
    }

    /** Hands the result on; one the backend does not take is kept for the request's next delivery. */
    private void report(String requestId, HttpResultTO result) {
        // A result the backend does not accept is kept under its id until execute() sees that id
        // again.
        if (!transport.report(requestId, result)) {
            unreported.put(requestId, result);
        }
    }
}
