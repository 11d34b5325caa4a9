package eu.mc.sync.neoforge;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.standin.StandInApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * For the tests: MC-Sync on the stand-in server against the stand-in API, joined as NeoForge joins it. Each test class
 * runs in a JVM of its own (see the pom), since the API address is read once per process.
 */
public final class ModHarness implements AutoCloseable {

    /** The token the stand-in API accepts; the pom hands it to the mod as {@code MC_SYNC_TOKEN}. */
    public static final String TOKEN = "test-token";

    public final StandInApi api;
    public final MinecraftServer server = new MinecraftServer();
    public final McSyncNeoForge mod;
    /** Everything logged, as "LEVEL message". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private ModHarness(StandInApi api, String... config) throws IOException {
        this.api = api;
        // Recording starts before the mod is built, so its first lines are kept. The appender is
        // never removed and records for the rest of the JVM.
        recordLog(log);
        Path file = Path.of("config", "mc-sync.properties");
        Files.createDirectories(file.getParent());
        // Overwrites the file with exactly these lines; with none, the file is left empty.
        Files.write(file, List.of(config));
        // The mod reads the config while being constructed, so the file and the API address are in
        // place first.
        this.mod = new McSyncNeoForge();
    }

    /**
     * Points the mod at a new stand-in API, writes the config with the given lines, loads the mod and starts the
     * server. Call once per test class.
     */
    public static ModHarness start(String... config) throws IOException {
        ModHarness harness = prepare(config);
        harness.server.start();
        return harness;
    }

    /** As {@link #start}, but leaves the server to be started by the test, which can set up the API first. */
    public static ModHarness prepare(String... config) throws IOException {
        StandInApi api = StandInApi.start(TOKEN);
        // Must be set before the mod is constructed; the address is read once per process, so a
        // second harness in one JVM keeps the first.
        System.setProperty("mcsync.api.url", api.baseUrl());
        return new ModHarness(api, config);
    }

    /** The mod's common logic. */
    public McSyncCommon common() {
        return mod.common;
    }

    /** The mod's platform adapter. */
    public NeoForgePlatformAdapter adapter() {
        return mod.adapter;
    }

    /** Waits up to thirty seconds for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 300 turns of 100 ms give about thirty seconds, plus the time the checks take.
        for (int turn = 0; turn < 300; turn++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last check after the final sleep.
        return condition.getAsBoolean();
    }

    /** Collects every log line of the process into the list. */
    public static void recordLog(List<String> lines) {
        AbstractAppender recorder = new AbstractAppender("test-recorder", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // For example "WARN Can't keep up!"; tests match such lines whole.
                lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        recorder.start();
        ((Logger) LogManager.getRootLogger()).addAppender(recorder);
    }

    @Override
    public void close() {
        // The server stops first, so its stop event can still reach the API. The mod then leaves
        // the event bus, and the API closes last.
        server.stop();
        NeoForge.EVENT_BUS.unregister(mod);
        api.close();
    }
}
