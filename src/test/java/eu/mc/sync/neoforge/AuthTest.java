package eu.mc.sync.neoforge;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A token the API refuses: a severe line, then no call at all. In a JVM of its own, as the state is process-wide. */
class AuthTest {

    private static final List<String> PATHS = List.of("/stream", "/message", "/messages", "/flow-commands",
            "/update", "/commands", "/http", "/console", "/commands/catalogue");

    @Test
    void aRefusedTokenIsReportedAndStopsAllCalls() throws Exception {
        try (ModHarness mc = ModHarness.start("api.token=not-the-token")) {
            assertTrue(ModHarness.await(() -> mc.log.stream()
                    .anyMatch(line -> line.startsWith("ERROR") && line.contains("set the token"))));
            Thread.sleep(1_000);
            int calls = calls(mc);
            mc.server.join("Steve");
            Thread.sleep(7_000);
            assertEquals(calls, calls(mc), "no call after the 401");
        }
    }

    private static int calls(ModHarness mc) {
        return PATHS.stream().mapToInt(mc.api::requestCount).sum();
    }
}
