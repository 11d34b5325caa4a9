package eu.mc.sync.neoforge;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Commands and mcsync inquiries from Discord run under the default policy and report back. */
class CommandsTest {

    private static ModHarness mc;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(Path.of("whitelist.json"));
        Files.write(Path.of("server-icon.png"), new byte[]{1, 2, 3});
        mc = ModHarness.start("console.live=false");
        assertTrue(ModHarness.await(mc.common()::isStreamConnected));
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    @Test
    void aWhitelistCommandFromDiscordRunsOnTheServerAndReportsItsOutput() throws Exception {
        assertResult("c1", "whitelist add Steve", "ok", "Added Steve to the whitelist");
        assertTrue(Files.readString(Path.of("whitelist.json")).contains("\"Steve\""));
        assertResult("c2", "say hello", "forbidden",
                "This Minecraft server does not allow 'say' (commands.mode: whitelist).");
        mc.api.sendCommand("c1", "whitelist remove Steve", "Alex");
        assertResult("c3", "mcsync:whitelist", "ok", "players=Steve");
    }

    @Test
    void aResultTheApiDidNotTakeIsReportedWhenTheCommandComesAgain() throws Exception {
        mc.api.failNext("/commands/r1", 2, 503);
        mc.api.sendCommand("r1", "say once", "Alex");
        assertTrue(ModHarness.await(() -> mc.api.requestCount("/commands/r1") == 2), "first report and its retry");
        assertResult("r1", "say once", "forbidden",
                "This Minecraft server does not allow 'say' (commands.mode: whitelist).");
    }

    @Test
    void inquiriesAreAnsweredWithoutTheCommandTree() throws Exception {
        mc.server.join("Alex");
        assertResult("q1", "mcsync:players", "ok", "Alex");
        assertResult("q2", "mcsync:status", "ok",
                "motd=A Minecraft Server\nversion=1.21.1\nplayers=1\nmaxPlayers=20\nnames=Alex");
        assertResult("q3", "mcsync:icon", "ok", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        assertResult("q4", "mcsync:commands", "ok",
                "mode=whitelist\nallow=whitelist add *\nallow=whitelist remove *\nallow=whitelist list");
        assertResult("q5", "/mcsync:commandlist", "ok", "commands=1\ncmd=whitelist (add|remove|list)");
        assertResult("q6", "mcsync:commandlist whitelist", "ok",
                "commands=3\ncmd=whitelist add <player>\ncmd=whitelist remove <player>\ncmd=whitelist list");
        assertResult("q7", "mcsync:commandnext whitelist a", "ok", "commands=1\ncmd=whitelist add <player>");
        assertResult("q8", "mcsync:console 30", "ok", "live=off");
    }

    @Test
    void outgoingRequestsAreRefusedWhileHttpModeIsOff() throws Exception {
        mc.api.sendHttpRequest("h1", "GET", "https://example.com/", null);
        JsonObject result = mc.api.awaitHttpResult("h1", 10_000);
        assertEquals("forbidden", result.get("status").getAsString());
        assertTrue(result.get("body").getAsString().startsWith("This server does not make outgoing requests."));
    }

    private static void assertResult(String id, String command, String status, String output) throws Exception {
        mc.api.sendCommand(id, command, "Alex");
        JsonObject result = mc.api.awaitCommandResult(id, 10_000);
        assertEquals(status, result.get("status").getAsString(), command);
        assertEquals(output, result.get("output").getAsString(), command);
    }
}
