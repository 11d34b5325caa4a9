package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Names this build of the mod.
 *
 * <p>The values come from {@code mc-sync-build.properties}, which Maven fills
 * in with the project version and the Minecraft version when it copies the
 * resources.</p>
 */
public final class BuildInfo {

    private static final String RESOURCE = "/mc-sync-build.properties";
    private static final String UNKNOWN = "unknown";
    private static final Properties PROPERTIES = load();

    private BuildInfo() {
    }

    /**
     * @return one line naming the build, e.g.
     *         {@code MC-Sync 1.0.0 (NeoForge, Minecraft 1.21.1)}
     */
    public static String get() {
        return "MC-Sync " + version() + " (NeoForge, Minecraft " + minecraftVersion() + ")";
    }

    /**
     * @return the version of the mod, e.g. {@code 1.0.0}
     */
    public static String version() {
        return PROPERTIES.getProperty("version", UNKNOWN);
    }

    /**
     * @return the Minecraft version the mod is built for, e.g. {@code 1.21.1}
     */
    public static String minecraftVersion() {
        return PROPERTIES.getProperty("minecraft", UNKNOWN);
    }

    private static Properties load() {
        final Properties properties = new Properties();
        try (final InputStream stream = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (final IOException exception) {
            // the values stay unknown
        }
        return properties;
    }
}
