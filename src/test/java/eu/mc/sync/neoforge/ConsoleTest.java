package eu.mc.sync.neoforge;

import com.google.gson.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard watches the console: lines go up only while the watch is open. */
class ConsoleTest {

    private static final Logger LOGGER = LogManager.getLogger("Test");
    private static ModHarness mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ModHarness.start();
        // The watch command below is sent only after the stream is up.
        assertTrue(ModHarness.await(mc.common()::isStreamConnected));
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    @Test
    void linesReachTheDashboardOnlyWhileTheWatchIsOpen() throws Exception {
        LOGGER.info("nobody is watching");
        // Three seconds give a stray upload time to happen, so an empty list means nothing was
        // sent.
        Thread.sleep(3_000);
        assertTrue(mc.api.consoleUploads().isEmpty(), "nothing is sent while the watch is closed");

        // Opens the watch; the command must answer live=on.
        mc.api.sendCommand("w1", "mcsync:console 30", "Alex");
        assertEquals("live=on", mc.api.awaitCommandResult("w1", 10_000).get("output").getAsString());
        // The § colour code and the ANSI escapes must be stripped, since the uploaded text is
        // compared in plain form.
        LOGGER.warn("\u00a7cSomething \u001b[31mred\u001b[0m happened");
        assertTrue(ModHarness.await(() -> uploaded("Something red happened")));
        JsonObject line = mc.api.consoleUploads().stream()
                .flatMap(upload -> upload.getAsJsonArray("lines").asList().stream())
                .map(element -> element.getAsJsonObject())
                .filter(candidate -> candidate.get("text").getAsString().equals("Something red happened"))
                .findFirst().orElseThrow();
        assertEquals("WARN", line.get("level").getAsString());
        assertTrue(line.get("timeMillis").getAsLong() > 0);
    }

    private static boolean uploaded(String text) {
        // Matches anywhere in the upload's JSON; the line itself is checked field by field
        // afterwards.
        return mc.api.consoleUploads().stream().anyMatch(upload -> upload.toString().contains(text));
    }
}
