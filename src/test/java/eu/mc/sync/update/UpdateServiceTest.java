package eu.mc.sync.update;

import eu.mc.sync.neoforge.ModHarness;
import eu.mc.sync.platform.TestPlatform;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.standin.StandInApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod updates itself against the API, as update.mode says. */
class UpdateServiceTest {

    /**
     * Used both as the download and as the bytes whose SHA-256 the API names, so the two match.
     */
    private static final byte[] NEWER = "the newer build".getBytes(StandardCharsets.UTF_8);
    private static StandInApi api;

    /**
     * JUnit creates a new directory for each test, so the jars of different tests never collide.
     */
    @TempDir
    Path mods;

    @BeforeAll
    static void start() {
        api = StandInApi.start(ModHarness.TOKEN);
        System.setProperty("mcsync.api.url", api.baseUrl());
        api.offerBuild("neoforge", "1.21.1", "1.0.1", NEWER, NEWER);
    }

    @AfterAll
    static void stop() {
        api.close();
    }

    @Test
    void installPutsTheNewerBuildInPlaceOfTheRunningJar() throws Exception {
        Path jar = jar();
        List<String> log = check("install", jar);
        // The check runs in the background, so the jar is read only after the first log line
        // appears, within 30 seconds.
        assertTrue(ModHarness.await(() -> !log.isEmpty()));
        assertArrayEquals(NEWER, Files.readAllBytes(jar));
        // Exactly one line is logged: the install message with both versions and the jar's file
        // name.
        assertEquals(List.of("MC-Sync 1.0.1 is in place of 1.0.0 (mc-sync.jar); it takes effect at the next restart."),
                log);
    }

    @Test
    void aDownloadThatDoesNotMatchTheNamedChecksumIsNotInstalled() throws Exception {
        // The named checksum is now that of other bytes, so the downloaded NEWER no longer matches
        // it.
        api.offerBuild("neoforge", "1.21.1", "1.0.1", NEWER, "another build".getBytes(StandardCharsets.UTF_8));
        try {
            Path jar = jar();
            List<String> log = check("install", jar);
            assertTrue(ModHarness.await(() -> !log.isEmpty()));
            // The running jar must keep its old contents.
            assertEquals("the running build", Files.readString(jar));
            assertEquals(List.of("Could not install MC-Sync 1.0.1: the download does not match the SHA-256 the API"
                    + " names."), log);
        } finally {
            // Restores the matching offer even when the assertions fail.
            api.offerBuild("neoforge", "1.21.1", "1.0.1", NEWER, NEWER);
        }
    }

    @Test
    void notifyOnlyLogsAndOffNeverAsks() throws Exception {
        Path jar = jar();
        List<String> log = check("notify", jar);
        assertTrue(ModHarness.await(() -> !log.isEmpty()));
        assertTrue(log.get(0).startsWith("MC-Sync 1.0.1 is available (running 1.0.0)."), log.toString());
        assertEquals("the running build", Files.readString(jar));

        // The /update count is taken before the off check, so any request made by that check would
        // raise it.
        int asked = api.requestCount("/update");
        List<String> off = check("off", jar);
        // Waits one second to give a background check time to ask, if one were made.
        Thread.sleep(1_000);
        assertEquals(asked, api.requestCount("/update"));
        assertTrue(off.isEmpty());
    }

    /** Starts the check with the given update.mode; returns the platform's log. */
    private static List<String> check(String updateMode, Path jar) {
        TestPlatform platform = platform(updateMode);
        // The given path is handed to the service as the jar to replace.
        new UpdateService(platform, JsonUtils.createGson(), jar).checkInBackground();
        return platform.log;
    }

    private Path jar() throws Exception {
        // writeString returns the path, so every test starts from the same running build.
        return Files.writeString(mods.resolve("mc-sync.jar"), "the running build");
    }

    private static TestPlatform platform(String updateMode) {
        return new TestPlatform() {
            @Override
            public String getUpdateMode() {
                return updateMode;
            }
        };
    }
}
