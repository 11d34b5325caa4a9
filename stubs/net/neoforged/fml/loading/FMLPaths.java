/* Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The game's directories.
 */
public enum FMLPaths {

    /** The game directory: the working directory. */
    GAMEDIR(""),
    /** The configuration directory: {@code config} in the game directory. */
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** @return the directory's absolute path */
    public Path get() {
        Path gameDir = Paths.get("").toAbsolutePath();
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
