package eu.mc.sync.neoforge;

import eu.mc.sync.standin.StandInApi;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the mod class loads on the stand-in server, writes its config and announces start and stop. */
class StartTest {

    @Test
    void firstStartWritesTheConfigAndAnnouncesStartAndStop() throws Exception {
        Path config = Path.of("config", "mc-sync.properties");
        // Removing the file makes this a first start, so the mod must write its defaults.
        Files.deleteIfExists(config);
        try (StandInApi api = StandInApi.start(ModHarness.TOKEN)) {
            System.setProperty("mcsync.api.url", api.baseUrl());
            McSyncNeoForge mod = new McSyncNeoForge();

            Properties written = new Properties();
            try (Reader reader = Files.newBufferedReader(config)) {
                written.load(reader);
            }
            assertEquals("YOUR_API_TOKEN", written.getProperty("api.token"));
            assertEquals("install", written.getProperty("update.mode"));
            assertEquals("whitelist", written.getProperty("commands.mode"));
            assertEquals("off", written.getProperty("http.mode"));
            assertEquals("true", written.getProperty("console.live"));

            MinecraftServer server = new MinecraftServer();
            server.start();
            // Waits up to 10_000 for the start interaction to arrive.
            assertNotNull(api.awaitInteraction("server_start", 10_000));
            server.stop();
            // This runs right after stop returns, with no waiting, so server_stop must already
            // have been delivered during the shutdown.
            assertTrue(api.interactions().stream()
                    .anyMatch(interaction -> "server_stop".equals(interaction.get("interactionType").getAsString())),
                    "server_stop is delivered before the shutdown returns");
        }
    }
}
