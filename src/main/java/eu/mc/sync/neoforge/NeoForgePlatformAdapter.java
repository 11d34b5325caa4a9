package eu.mc.sync.neoforge;

import eu.mc.sync.config.FileConfig;
import eu.mc.sync.logic.services.command.CommandCatalogue;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.ConsoleCapture;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link PlatformAdapter} for NeoForge.
 *
 * <p>
 * Logging goes to log4j and broadcasts are sent through the live {@link MinecraftServer}, which is handed in through
 * {@link #setServer(MinecraftServer)}.
 */
public class NeoForgePlatformAdapter implements PlatformAdapter {

    private static final Logger LOGGER = LogManager.getLogger("MC-Sync");

    private final FileConfig config;
    private MinecraftServer server;

    /** Creates a new {@link NeoForgePlatformAdapter}. */
    public NeoForgePlatformAdapter() {
        // The config file is read once, here. Load problems go to the error log.
        this.config = FileConfig.loadOrCreate(FMLPaths.CONFIGDIR.get().resolve("mc-sync.properties"), LOGGER::error);
    }

    /**
     * Sets the {@link MinecraftServer} captured from the server lifecycle so broadcasts can reach the game.
     *
     * @param server the running server, or {@code null} once it stopped
     */
    void setServer(MinecraftServer server) {
        // Null before start and after stop. Callers copy this field into a local once, so a stop
        // between their check and their use cannot null it.
        this.server = server;
    }

    @Override
    public String getApiToken() {
        return config.getApiToken();
    }

    @Override
    public void logInfo(String message) {
        LOGGER.info(message);
    }

    @Override
    public void logSevere(String message) {
        LOGGER.error(message);
    }

    @Override
    public void broadcast(String message) {
        MinecraftServer current = server;
        // The player list can be missing early in startup; the broadcast is then dropped.
        if ((current == null) || (current.getPlayerList() == null)) return;
        // False sends a chat line, not an action-bar overlay.
        current.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }

    @Override
    public boolean getDevMode() {
        return config.isDevMode();
    }

    @Override
    public String getUpdateMode() {
        return config.getUpdateMode();
    }

    @Override
    public String getCommandMode() {
        return config.getCommandMode();
    }

    @Override
    public String getAllowedCommands() {
        return config.getAllowedCommands();
    }

    @Override
    public String getHttpMode() {
        return config.getHttpMode();
    }

    @Override
    public String getAllowedHttpHosts() {
        return config.getAllowedHttpHosts();
    }

    @Override
    public boolean isLiveConsoleEnabled() {
        return config.isLiveConsoleEnabled();
    }

    @Override
    public List<String> onlinePlayers() {
        MinecraftServer current = server;
        if (current == null) return Collections.emptyList();
        // Fixed-size view over the name array; callers cannot add or remove names.
        return Arrays.asList(current.getPlayerNames());
    }

    @Override
    public String serverStatus() {
        MinecraftServer current = server;
        // No server gives the same empty status as the interface default.
        if (current == null) return "";
        return ServerReport.builder()
                .motd(current.getMotd())
                .version(current.getServerVersion())
                .players(current.getPlayerCount())
                .maxPlayers(current.getMaxPlayers())
                .names(onlinePlayers())
                .build();
    }

    @Override
    public String serverIcon() {
        // Relative path, resolved against the server's working directory.
        return ServerReport.iconFromFile(new File("server-icon.png"));
    }

    @Override
    public String commandCatalogue(String only) {
        // The Brigadier dispatcher is read on the server's main thread.
        MinecraftServer current = server;
        // Null means no catalogue, matching the interface default when the tree cannot be read.
        if (current == null) return null;
        CommandOutcome outcome = callOnMainThread(current, new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = CommandCatalogue.fromBrigadier(current.getCommands().getDispatcher(),
                        current.createCommandSourceStack(), only);
                // A null answer becomes a failure, so the caller returns null instead of an empty
                // catalogue.
                return (answer == null) ? CommandOutcome.failed("no catalogue") : CommandOutcome.of(true, answer);
            }
        });
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    @Override
    public String commandContinuations(String typed) {
        // Same dispatcher and the same main-thread rule as the catalogue, for one typed prefix.
        MinecraftServer current = server;
        if (current == null) return null;
        CommandOutcome outcome = callOnMainThread(current, new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = CommandCatalogue.continuations(current.getCommands().getDispatcher(),
                        current.createCommandSourceStack(), typed);
                return (answer == null) ? CommandOutcome.failed("no catalogue") : CommandOutcome.of(true, answer);
            }
        });
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    @Override
    public CommandOutcome executeConsoleCommand(String command) {
        MinecraftServer current = server;
        // This text is what the caller sees when a command arrives while no server is running.
        if (current == null) return CommandOutcome.failed("The Minecraft server is not running right now.");

        return callOnMainThread(current, new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                // The capture has to wrap the source before the command runs, so the command's
                // replies are collected.
                ConsoleCapture capture = ConsoleCapture.around(current.createCommandSourceStack(), current);
                current.getCommands().performPrefixedCommand((CommandSourceStack) capture.source(), command);
                // Reported as a success once it ran; its output is whatever the command replied.
                return CommandOutcome.of(true, capture.output());
            }
        });
    }

    /**
     * Runs a {@link MainThread.Work} on the server's main thread, handed over through {@link MinecraftServer#execute},
     * and hands back its reported outcome. The wait is bounded, so a task the tick loop never runs does not block the
     * caller forever.
     *
     * @param current the live server
     * @param work    the task to run
     * @return the outcome, or an outcome describing why it never ran
     */
    private static CommandOutcome callOnMainThread(MinecraftServer current, MainThread.Work work) {
        // Work is queued onto the tick loop; 10 is the wait bound handed to MainThread.call.
        return MainThread.call(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                current.execute(task);
            }
        }, work, 10);
    }
}
