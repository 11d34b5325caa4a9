package eu.mc.sync.neoforge;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Without a stream, messages are read from /message: held while the API offers it, else polled. */
class MessagesPollTest {

    private static ModHarness mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ModHarness.prepare();
        // These settings must be made before server.start, because the mod begins reading as soon
        // as the server runs.
        mc.api.setStreamEnabled(false);
        mc.api.setPollAfterSeconds(1);
        mc.server.start();
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    @Test
    void messagesArriveOldestFirstThroughHeldReadsAndPendingCommandsAreFetched() throws Exception {
        // Two seconds is twice the one-second poll interval, enough for the mod to be reading
        // /message before the stream state is checked.
        Thread.sleep(2_000);
        assertFalse(mc.common().isStreamConnected());
        mc.api.sendCommand("c1", "whitelist list", "Alex");
        mc.api.sendMessage("first");
        mc.api.sendMessage("second");
        assertTrue(ModHarness.await(() -> mc.server.getPlayerList().broadcasts().contains("second")));
        List<String> shown = mc.server.getPlayerList().broadcasts();
        // indexOf gives each message's first position, so "first" must have been broadcast before
        // "second".
        assertTrue(shown.indexOf("first") < shown.indexOf("second"), shown.toString());

        assertNotNull(mc.api.awaitCommandResult("c1", 10_000), "fetched from /commands after the pending header");
    }

    @Test
    void plainPollingWhenTheApiDoesNotHoldRequests() throws Exception {
        mc.api.setLongPoll(false);
        // Waits past the change to long polling, so the count taken next reflects plain polling.
        Thread.sleep(3_000);
        int reads = mc.api.requestCount("/message");
        mc.api.sendMessage("polled");
        assertTrue(ModHarness.await(() -> mc.server.getPlayerList().broadcasts().contains("polled")));
        // At least two more reads, at a one-second poll interval, show that reads repeat without
        // being held.
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/message") >= reads + 2), "polls every second");
    }
}
