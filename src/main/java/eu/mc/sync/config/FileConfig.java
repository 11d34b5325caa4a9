package eu.mc.sync.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The single configuration file, shared by every Java loader. Written with
 * defaults on first start so admins get an editable template.
 *
 * <p>The API token comes from this file. The <code>MC_SYNC_TOKEN</code>
 * environment variable is used only while the file holds no token or the
 * {@link #TOKEN_PLACEHOLDER placeholder}; once a real token is in the file,
 * the environment is ignored.</p>
 */
public final class FileConfig {

    /**
     * Entry names in the file. Renaming one makes existing files fall back to that entry's
     * default, because the old key is no longer read.
     */
    private static final String TOKEN_KEY = "api.token";
    private static final String DEV_MODE_KEY = "dev.mode";
    private static final String UPDATE_MODE_KEY = "update.mode";
    private static final String COMMAND_MODE_KEY = "commands.mode";
    private static final String COMMAND_ALLOW_KEY = "commands.allow";
    private static final String CONSOLE_LIVE_KEY = "console.live";
    private static final String HTTP_MODE_KEY = "http.mode";
    private static final String HTTP_ALLOW_KEY = "http.allow";
    private static final String HTTP_MODE_DEFAULT = "off";
    /**
     * Written as the token on first start. getApiToken treats it like an empty token, so
     * MC_SYNC_TOKEN still applies until a real token replaces it.
     */
    private static final String TOKEN_PLACEHOLDER = "YOUR_API_TOKEN";
    private static final String UPDATE_MODE_DEFAULT = "install";
    private static final String COMMAND_MODE_DEFAULT = "whitelist";

    private final Properties properties;

    private FileConfig(final Properties properties) {
        this.properties = properties;
    }

    /**
     * Loads the config file, creating it with defaults if absent.
     *
     * @param configFile the file to read or create
     * @param errorLog   sink for read/write failures
     * @return the loaded (possibly freshly created) config
     */
    public static FileConfig loadOrCreate(final Path configFile, final Consumer<String> errorLog) {
        // Stays empty if reading fails, so every getter then returns its default.
        final Properties properties = new Properties();

        try {
            // A file that exists but cannot be read is never overwritten with defaults. The error
            // is only logged.
            if (Files.exists(configFile)) {
                try (final BufferedReader reader = Files.newBufferedReader(configFile)) {
                    properties.load(reader);
                }
            } else {
                // Parent directories must exist first, because Files.newBufferedWriter does not
                // create them.
                Files.createDirectories(configFile.getParent());
                // The defaults go into the same Properties this instance returns, so the first
                // start behaves as if the written file had been read, even if the write below
                // fails.
                properties.setProperty(TOKEN_KEY, TOKEN_PLACEHOLDER);
                properties.setProperty(DEV_MODE_KEY, "false");
                properties.setProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT);
                properties.setProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT);
                properties.setProperty(COMMAND_ALLOW_KEY, "");
                properties.setProperty(CONSOLE_LIVE_KEY, "true");
                properties.setProperty(HTTP_MODE_KEY, HTTP_MODE_DEFAULT);
                properties.setProperty(HTTP_ALLOW_KEY, "");
                try (final BufferedWriter writer = Files.newBufferedWriter(configFile)) {
                    // Properties.store writes every line of this comment with a leading '#',
                    // including lines after each line separator, so the text stays a comment when
                    // the file is loaded again.
                    properties.store(writer, "MC-Sync configuration. Get your token at "
                            + "https://dashboard.example/invite by running /chat-sync add."
                            + System.lineSeparator()
                            + "update.mode: " + UPDATE_MODE_DEFAULT + " downloads the newest build for this loader "
                            + "and Minecraft version and puts it in place for the next restart (the default -- a "
                            + "running server is never touched and nothing is ever restarted from here); "
                            + "notify only says so in the log; off never looks. Updates stay within this "
                            + "Minecraft version."
                            + System.lineSeparator()
                            + "commands.mode: which commands the Discord bot may run here. off none; whitelist "
                            + "only /whitelist (the default -- this is what the whitelist channel needs, and it can "
                            + "neither stop the server nor grant anyone rights); allow additionally everything "
                            + "listed in commands.allow; all every command. Who may trigger a command is decided "
                            + "on the Discord side by role; this setting decides what your server accepts at all."
                            + System.lineSeparator()
                            + "commands.allow: extra commands for commands.mode=allow, comma separated, e.g. "
                            + "say,kick"
                            + System.lineSeparator()
                            + "console.live: whether an administrator of the linked Discord server may watch this "
                            + "console live in the dashboard. Nothing leaves this machine while nobody is looking, "
                            + "and it stops by itself when they close the page. Worth knowing before leaving it on: "
                            + "a console says more about a server than its chat does -- the addresses players "
                            + "connect from are in it, and whatever your plugins print. Set it to false to switch "
                            + "it off entirely."
                            + System.lineSeparator()
                            + "http.mode: whether a flow in the dashboard may have this server make an outgoing "
                            + "HTTPS request. off means never, and that is the default; allow permits the hosts "
                            + "listed in http.allow and nothing else. Unlike commands.mode there is no safe middle "
                            + "setting here: a request goes to somebody else's machine from your address, so "
                            + "nothing happens until you name the hosts."
                            + System.lineSeparator()
                            + "http.allow: hosts for http.mode=allow, comma separated, e.g. api.example.com. A "
                            + "listed name covers its subdomains. Addresses in private networks are refused even "
                            + "when listed.");
                }
            }
        } catch (final IOException exception) {
            // Failures are logged, not thrown, so the loader always gets a config back, at worst
            // one that returns only defaults.
            errorLog.accept("Could not read " + configFile + ": " + exception.getMessage());
        }

        return new FileConfig(properties);
    }

    /**
     * @return the API token; an environment token is used only while the file
     *         holds no token or the placeholder
     */
    public String getApiToken() {
        // Surrounding whitespace is ignored, e.g. "  abc " gives "abc". A blank value counts the
        // same as a missing key.
        final String fromFile = properties.getProperty(TOKEN_KEY, "").trim();
        if (!fromFile.isEmpty() && !TOKEN_PLACEHOLDER.equals(fromFile)) {
            return fromFile;
        }

        // Consulted only when the file gives no usable token.
        final String fromEnvironment = System.getenv("MC_SYNC_TOKEN");

        // Never null. Callers get "" when neither the file nor the environment has a token.
        return fromEnvironment == null ? "" : fromEnvironment.trim();
    }

    /**
     * @return whether dev mode is switched on
     */
    public boolean isDevMode() {
        // Only "true", in any case, turns dev mode on. Anything else, including "yes" or "1",
        // leaves it off.
        return Boolean.parseBoolean(properties.getProperty(DEV_MODE_KEY, "false"));
    }

    /**
     * @return the self-update mode ({@code install}, {@code notify} or
     *         {@code off}); an empty value yields the default {@code install}
     */
    public String getUpdateMode() {
        // The default covers a missing key, and the empty check covers a present but blank value
        // such as "update.mode=". Other values are returned as written, after trimming.
        final String mode = properties.getProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT).trim();

        return mode.isEmpty() ? UPDATE_MODE_DEFAULT : mode;
    }

    /**
     * @return the command policy mode ({@code off}/{@code whitelist}/
     *         {@code allow}/{@code all}); an empty value yields the default
     *         {@code whitelist}
     */
    public String getCommandMode() {
        final String mode = properties.getProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT).trim();

        return mode.isEmpty() ? COMMAND_MODE_DEFAULT : mode;
    }

    /**
     * @return the comma-separated names allowed for {@code commands.mode=allow};
     *         empty grants nothing extra
     */
    public String getAllowedCommands() {
        return properties.getProperty(COMMAND_ALLOW_KEY, "").trim();
    }

    /**
     * @return whether the dashboard console may be watched live. Defaults to
     *         {@code true}; only an explicit {@code false} switches it off.
     */
    public boolean isLiveConsoleEnabled() {
        // Works the opposite way to isDevMode: every value except "false" keeps it on, so "no" or
        // "0" still leaves the live console enabled.
        return !"false".equalsIgnoreCase(properties.getProperty(CONSOLE_LIVE_KEY, "true").trim());
    }

    /**
     * @return the outgoing-HTTP mode ({@code off}/{@code allow}); an empty
     *         value yields the default {@code off}
     */
    public String getHttpMode() {
        final String mode = properties.getProperty(HTTP_MODE_KEY, HTTP_MODE_DEFAULT).trim();

        return mode.isEmpty() ? HTTP_MODE_DEFAULT : mode;
    }

    /**
     * @return the comma-separated permitted hosts for {@code http.mode=allow}
     */
    public String getAllowedHttpHosts() {
        // Only trimmed here. Splitting on commas is left to the caller.
        return properties.getProperty(HTTP_ALLOW_KEY, "").trim();
    }
}
