/*
 * A stand-in example, not shipped with the mod: it does NeoForge's part (loads the mod class as FML would, starts and
 * stops the stand-in server, lets a player act) against the stand-in Discord bot API.
 * Run with: MC_SYNC_TOKEN=example-token mvn -B -q compile exec:java
 */
package eu.mc.sync.standin;

import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one short server session with the mod loaded and prints what each side saw.
 */
public final class Example {

    private static final String MOD_CLASS = "eu.mc.sync.neoforge.McSyncNeoForge";
    private static final String FROM_DISCORD = "Hello from Discord!";

    private Example() {
    }

    /**
     * Runs the example.
     *
     * @param args unused
     * @throws Exception when the mod cannot be loaded
     */
    public static void main(final String[] args) throws Exception {
        final String token = System.getenv("MC_SYNC_TOKEN");
        if (token == null || token.isBlank()) {
            System.err.println("Set MC_SYNC_TOKEN, e.g. MC_SYNC_TOKEN=example-token mvn -B -q compile exec:java");
            System.exit(1);
        }
        final StandInApi api = StandInApi.start(token.trim());
        System.setProperty("mcsync.api.url", api.baseUrl());

        final MinecraftServer server = new MinecraftServer();
        loadMod();
        server.start();

        final ServerPlayer steve = server.join("Steve");
        steve.chat("Hello from the game!");
        api.sendMessage(FROM_DISCORD);
        final long end = System.currentTimeMillis() + 10_000;
        while (!server.getPlayerList().broadcasts().contains(FROM_DISCORD) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        steve.leave();
        server.stop();
        api.awaitInteraction("server_stop", 5_000);

        System.out.println("Broadcast in game:");
        server.getPlayerList().broadcasts().forEach(line -> System.out.println("  " + line));
        System.out.println("Received by the stand-in API:");
        for (final JsonObject interaction : api.interactions()) {
            System.out.println("  " + text(interaction, "interactionType") + " | " + text(interaction, "username")
                    + " | " + text(interaction, "message"));
        }
        api.close();
        System.exit(0);
    }

    /** Loads the mod as FML would: mod id from the mods.toml, the @Mod class checked, its no-arg constructor run. */
    private static void loadMod() throws Exception {
        final String modId;
        try (InputStream in = Example.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IOException("META-INF/neoforge.mods.toml is not on the class path");
            }
            final Matcher matcher = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException("no modId in META-INF/neoforge.mods.toml");
            }
            modId = matcher.group(1);
        }
        final Class<?> modClass = Class.forName(MOD_CLASS);
        final Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !modId.equals(mod.value())) {
            throw new IllegalStateException(MOD_CLASS + " is not annotated @Mod(\"" + modId + "\")");
        }
        modClass.getDeclaredConstructor().newInstance();
    }

    private static String text(final JsonObject object, final String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
