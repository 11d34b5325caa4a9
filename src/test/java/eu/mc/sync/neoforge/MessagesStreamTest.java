/*
 * Checks that messages pushed down the held stream appear in game and in the log. It also checks
 * that a message is shown only once after a reconnect re-reads it. The heartbeat is set to one
 * second before the server starts. The test drops the stream, waits for a new connection and a
 * catch-up read of /message, then counts the broadcasts.
 */
package eu.mc.sync.neoforge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Discord messages come down the held stream and are shown in game once. */
class MessagesStreamTest {

    private static ModHarness mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ModHarness.prepare();
        mc.api.setHeartbeatSeconds(1);
        mc.server.start();
        assertTrue(ModHarness.await(mc.common()::isStreamConnected));
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    @Test
    void aStreamedMessageAppearsInGameOnceEvenWhenTheCatchUpReadsItAgain() throws Exception {
        mc.api.sendMessage("Hello from Discord");
        assertTrue(ModHarness.await(() -> mc.server.getPlayerList().broadcasts().contains("Hello from Discord")));
        // recordLog stores each line as "LEVEL message", so this matches the INFO line for the
        // message.
        assertTrue(mc.log.contains("INFO Hello from Discord"));

        // Counts are taken before the drop, so the waits below can tell a new connection and a new
        // read apart from the old ones.
        int streams = mc.api.requestCount("/stream");
        int reads = mc.api.requestCount("/message");
        mc.api.dropStreams();
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/stream") > streams && mc.common().isStreamConnected()));
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/message") > reads), "one catch-up read");
        // Gives whatever the catch-up read returned time to reach the broadcasts before counting.
        Thread.sleep(500);
        // Exactly one broadcast means the message read again was not shown a second time.
        assertEquals(1, mc.server.getPlayerList().broadcasts().stream().filter("Hello from Discord"::equals).count());
    }
}
