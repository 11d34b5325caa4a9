/* Stand-in for Minecraft's net.minecraft.server.players.UserWhiteList, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The whitelist, kept in a vanilla {@code whitelist.json} ({@code [{"uuid":"…","name":"…"}]}, offline UUIDs). The file
 * is read when the list is created and written after every change.
 */
public class UserWhiteList {

    private static final Logger LOGGER = LogManager.getLogger(UserWhiteList.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final File file;
    /** uuid and name by lower-case name. */
    private final Map<String, String[]> entries = new LinkedHashMap<>();

    /**
     * @param file the list's file, read now if it exists
     */
    public UserWhiteList(File file) {
        this.file = file;
        load();
    }

    /**
     * @param name a player name
     * @return {@code true} if added, {@code false} if already on the list
     */
    public synchronized boolean add(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (entries.containsKey(key)) return false;
        entries.put(key, new String[] {offlineUuid(name).toString(), name});
        save();
        return true;
    }

    /**
     * @param name a player name
     * @return {@code true} if removed, {@code false} if not on the list
     */
    public synchronized boolean remove(String name) {
        if (entries.remove(name.toLowerCase(Locale.ROOT)) == null) return false;
        save();
        return true;
    }

    /**
     * @param name a player name
     * @return whether the player is on the list
     */
    public synchronized boolean isWhiteListed(String name) {
        return entries.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** @return the names on the list */
    public synchronized String[] getUserList() {
        List<String> names = new ArrayList<>();
        for (String[] entry : entries.values()) {
            names.add(entry[1]);
        }
        return names.toArray(new String[0]);
    }

    /**
     * @param name a player name
     * @return the UUID an offline-mode server gives that name
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void load() {
        if (!file.isFile()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                String name = entry.get("name").getAsString();
                String uuid = entry.has("uuid") ? entry.get("uuid").getAsString() : offlineUuid(name).toString();
                entries.put(name.toLowerCase(Locale.ROOT), new String[] {uuid, name});
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to load white-list: {}", e.toString());
        }
    }

    private void save() {
        List<Map<String, String>> json = new ArrayList<>();
        for (String[] entry : entries.values()) {
            Map<String, String> object = new LinkedHashMap<>();
            object.put("uuid", entry[0]);
            object.put("name", entry[1]);
            json.add(object);
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        } catch (IOException e) {
            LOGGER.warn("Failed to save white-list: {}", e.toString());
        }
    }
}
