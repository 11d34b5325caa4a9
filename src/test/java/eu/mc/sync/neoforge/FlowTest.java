package eu.mc.sync.neoforge;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flows: outgoing requests from the stream come back answered under http.mode=allow, and flow commands are fetched. */
class FlowTest {

    private static ModHarness mc;

    @BeforeAll
    static void start() throws Exception {
        // ModHarness writes these lines to config/mc-sync.properties before it constructs the mod,
        // so they are in place when the mod loads.
        mc = ModHarness.start("http.mode=allow", "http.allow=localhost");
        assertTrue(ModHarness.await(mc.common()::isStreamConnected));
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    @Test
    void requestsFromTheStreamAreCheckedAndReported() throws Exception {
        // Each URL fails a different check. localhost is allowed but private, elsewhere.example is
        // not in http.allow, and the http scheme is refused even for the allowed host.
        assertRefused("h1", "https://localhost/hook", "The host localhost resolves into a private network.");
        assertRefused("h2", "https://elsewhere.example/hook", "The host elsewhere.example is not listed in http.allow.");
        assertRefused("h3", "http://localhost/hook", "Only https addresses are allowed.");
    }

    @Test
    void aResultTheApiDidNotTakeIsReportedWhenTheRequestComesAgain() throws Exception {
        // The next two reports for h4 get 503, so both the first report and its retry are turned
        // down.
        mc.api.failNext("/http/h4", 2, 503);
        mc.api.sendHttpRequest("h4", "POST", "http://localhost/hook", "{}");
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/http/h4") == 2), "first report and its retry");
        // Sending h4 again must bring back the result that the API never took.
        assertRefused("h4", "http://localhost/hook", "Only https addresses are allowed.");
    }

    @Test
    void aFlowCommandsEventFetchesTheListAgain() throws Exception {
        // One fetch happens at start, and setting new commands must cause exactly one more.
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/flow-commands") == 1), "fetched at start");
        mc.api.setFlowCommands(List.of("warp", "home"));
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/flow-commands") == 2));
    }

    private static void assertRefused(String id, String url, String reason) throws Exception {
        mc.api.sendHttpRequest(id, "POST", url, "{}");
        // Waits up to 10_000 for the result reported under this id.
        JsonObject result = mc.api.awaitHttpResult(id, 10_000);
        assertEquals("forbidden", result.get("status").getAsString());
        assertEquals(reason, result.get("body").getAsString());
    }
}
