package eu.mc.sync.platform;

import eu.mc.sync.logic.services.command.WhitelistFile;
import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The only place that touches a specific Minecraft platform.
 *
 * <p>
 * Everything the shared business logic needs from the host (logging, in-game broadcasts and the configuration values)
 * goes through this interface, so the logic itself stays untouched between platforms.
 *
 * <p>
 * Only {@link #getApiToken()}, the logging, {@link #broadcast} and {@link #getDevMode()} must be implemented; the
 * remaining methods have defaults.
 */
public interface PlatformAdapter {

    /**
     * Returns the API token used to authenticate against the Discord bot API.
     *
     * @return the Discord bot API token
     */
    String getApiToken();

    /**
     * Prints an info message to the server console.
     *
     * @param message the message to print
     */
    void logInfo(String message);

    /**
     * Prints a severe message to the server console.
     *
     * @param message the message to print
     */
    void logSevere(String message);

    /**
     * Broadcasts a message to all online players.
     *
     * @param message the message to broadcast
     */
    void broadcast(String message);

    /**
     * Whether the plugin runs in development mode. Diagnostic detail goes through {@link #logDebug(String)}, which only
     * prints in this mode.
     *
     * @return {@code true} when dev mode is enabled
     */
    boolean getDevMode();

    /**
     * Returns how plugin and dependency updates are handled.
     *
     * @return the update mode, defaulting to {@code install}
     */
    default String getUpdateMode() {
        // An implementation that does not override this installs updates.
        return "install";
    }

    /**
     * Returns how console commands relayed from the Discord bot are handled.
     *
     * @return the command execution mode, defaulting to {@code whitelist}
     */
    default String getCommandMode() {
        // Commands default to the whitelist mode, not to running everything.
        return "whitelist";
    }

    /**
     * Returns the console commands allowed to run from the Discord bot, used when {@link #getCommandMode()} is {@code
     * allow}.
     *
     * @return the allowed command list, possibly empty
     */
    default String getAllowedCommands() {
        // Empty means no commands are listed; this list is only read in allow mode.
        return "";
    }

    /**
     * Prints a debug message, but only while dev mode is enabled.
     *
     * @param message the message to print
     */
    default void logDebug(String message) {
        // Debug lines come out at info level and only in dev mode, so an override of getDevMode
        // also controls them.
        if (getDevMode()) {
            logInfo(message);
        }
    }

    /**
     * Returns how remote HTTP requests are handled.
     *
     * @return the HTTP execution mode, defaulting to {@code off}
     */
    default String getHttpMode() {
        // Remote HTTP requests are off unless a platform overrides this.
        return "off";
    }

    /**
     * Returns the hosts allowed for remote HTTP requests, used when {@link #getHttpMode()} restricts them.
     *
     * @return the allowed host list, possibly empty
     */
    default String getAllowedHttpHosts() {
        // Empty means no hosts are listed for a restricting HTTP mode.
        return "";
    }

    /**
     * Returns the context values of a player, or an empty map when the host has none.
     *
     * @param player the player's in-game name
     * @return the captured values, possibly empty
     */
    default Map<String, String> playerContext(String player) {
        // Empty, not null, so callers can read it without a null check.
        return Collections.emptyMap();
    }

    /**
     * Runs a single console command and reports what actually happened. The default reports the command as unsupported
     * rather than running it.
     *
     * @param command the command to run
     * @return the outcome of the command
     */
    default CommandOutcome executeConsoleCommand(String command) {
        // Unsupported, not failed, so callers can tell a platform without console access from a
        // command that failed.
        return CommandOutcome.unsupported();
    }

    /**
     * Where this installation keeps its mute list (see {@link DiscordChatMutes}).
     *
     * @return the installation's mute store, defaulting to {@link DiscordChatMutes#IN_MEMORY in-memory}
     */
    default DiscordChatMutes.Store muteStore() {
        // The default keeps mutes in memory only.
        return DiscordChatMutes.IN_MEMORY;
    }

    /**
     * Returns the names of the players currently online.
     *
     * @return the online player names, possibly empty
     */
    default List<String> onlinePlayers() {
        return Collections.emptyList();
    }

    /**
     * The server's whitelisted players, by name. Defaults to reading the vanilla {@code whitelist.json}; override it
     * when the platform keeps the whitelist elsewhere.
     *
     * @return the whitelisted player names, possibly empty
     */
    default List<String> whitelistedPlayers() {
        // Relative path, resolved against the working directory. Platforms with the whitelist
        // elsewhere must override this.
        return WhitelistFile.read(new File("whitelist.json"));
    }

    /**
     * The player statistics as JSON. Defaults to empty.
     *
     * @return the player statistics, possibly empty
     */
    default String playerStatistics() {
        return "";
    }

    /**
     * The assembled server report. Defaults to empty; the host overrides it with the real server status.
     *
     * @return the server status, possibly empty
     */
    default String serverStatus() {
        return "";
    }

    /**
     * The server's icon, or empty when there is none.
     *
     * @return the icon, or an empty string
     */
    default String serverIcon() {
        return "";
    }

    /**
     * Turns this server's command catalogue into JSON so the Discord bot can autocomplete commands. The format is
     * {@link eu.mc.sync.logic.services.command.CommandCatalogue}'s; what the platform contributes is reading the command
     * tree.
     *
     * @param only restricts the catalogue, as understood by the catalogue builder
     * @return the catalogue as JSON, or {@code null} when the platform cannot read its command tree
     */
    default String commandCatalogue(String only) {
        // Null, not an empty catalogue, signals that the command tree cannot be read.
        return null;
    }

    /**
     * The commands that may continue what is already typed, as JSON.
     *
     * @param typed what has been typed so far
     * @return the continuations as JSON, or {@code null} when there is nothing to answer with
     */
    default String commandContinuations(String typed) {
        return null;
    }

    /**
     * Whether console output may be piped live to the Discord bot.
     *
     * @return {@code true} when live console should be available, defaulting to {@code true}
     */
    default boolean isLiveConsoleEnabled() {
        // Live console is on by default, unlike remote HTTP.
        return true;
    }

    /**
     * Mirrors the given commands as flow commands on the Discord bot.
     *
     * @param names the commands to register
     * @return whether the commands were registered; the default does nothing and returns {@code false}
     */
    default boolean registerFlowCommands(List<String> names) {
        // False tells the caller that nothing was registered on this platform.
        return false;
    }
}
