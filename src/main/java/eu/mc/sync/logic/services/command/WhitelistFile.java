package eu.mc.sync.logic.services.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the names out of a vanilla {@code whitelist.json} ({@code [{"uuid":…,"name":…}]}).
 */
public final class WhitelistFile {

	private WhitelistFile() {
	}

	/**
	 * @param file the whitelist file
	 * @return the names in it, empty when the file is missing or unreadable
	 */
	public static List<String> read(File file) {
		if (file == null || !file.isFile()) {
			return Collections.emptyList();
		}
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			List<String> names = new ArrayList<String>();
			for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject player = entry.getAsJsonObject();
				if (player.has("name")) {
					names.add(player.get("name").getAsString());
				}
			}
			return names;
		} catch (Exception unreadable) {
			return Collections.emptyList();
		}
	}
}
