/*
 * Turns server, console, rank, flow-command and player events into InteractionTO records and
 * queues each one on a single BatchService, which the constructor builds from the given api and
 * platform. Every record is stamped with TimestampService.get() at the moment of handling and
 * carries a fixed type string such as "join", "death" or "console". Server records put "Server" in
 * the player slot, and console records put the log level there. Player, flow-command and
 * advancement records also carry the platform's context map for that player, read through
 * contextOf. shutdown only hands on to the batch service.
 */
package eu.mc.sync.logic.services.interaction;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.general.TimestampService;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Service for processing and queuing interaction events.
 * Converts platform events into interaction DTOs and delegates to the batch service.
 */
public class InteractionService {

    private final BatchService batchService;
    private final PlatformAdapter platform;

    private static final String SERVER = "Server";

    public InteractionService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        // The batch service belongs to this instance, and shutdown below is the only call here
        // that reaches its own shutdown.
        this.batchService = new BatchService(api, platform);
    }

    /**
     * The platform's context for a player. Empty should the platform readout
     * fail for a single player -- the interaction is still queued.
     */
    private Map<String, String> contextOf(String playerName) {
        // Only RuntimeException is caught, so any error is passed on. The map is returned as the
        // platform gives it.
        try {
            return platform.playerContext(playerName);
        } catch (RuntimeException ex) {
            // emptyMap cannot be changed, so a caller that adds keys must copy it first, as
            // handleFlowCommand does.
            return Collections.emptyMap();
        }
    }

    public void handleServerStart() {
        InteractionTO interaction = new InteractionTO(
                SERVER, TimestampService.get(), "server_start", "started"
        );
        batchService.queueInteraction(interaction);
    }

    public void handleServerStop() {
        InteractionTO interaction = new InteractionTO(
                SERVER, TimestampService.get(), "server_stop", "stopped"
        );
        batchService.queueInteraction(interaction);
    }

    public void handleRankChange(String playerName, List<String> allGroups) {
        // Groups are joined with commas and no spaces, so ["admin", "vip"] gives "admin,vip". An
        // empty list gives an empty message.
        InteractionTO interaction = new InteractionTO(
                playerName, TimestampService.get(), "rank_changed", String.join(",", allGroups)
        );
        batchService.queueInteraction(interaction);
    }

    /**
     * A console line. The level takes the place of the player name,
     * WARNING when it is unknown.
     */
    public void handleConsoleLine(String level, String message) {
        // The message is passed on unchanged; only a null level is replaced.
        InteractionTO interaction = new InteractionTO(
                level == null ? "WARNING" : level, TimestampService.get(), "console", message
        );
        batchService.queueInteraction(interaction);
    }

    /**
     * A flow command has been typed in-game. It is queued with the player's
     * context plus the command name and its arguments as meta.
     */
    public void handleFlowCommand(String playerName, String commandName, String arguments) {
        // Copying into a LinkedHashMap keeps the context keys in their order and adds "command"
        // and "args" last. A context entry with either name is overwritten.
        Map<String, String> meta = new LinkedHashMap<String, String>(contextOf(playerName));
        meta.put("command", commandName);
        // Null arguments become "" both here and in the message below, so neither place receives
        // null.
        meta.put("args", arguments == null ? "" : arguments);
        InteractionTO interaction = new InteractionTO(
                playerName, TimestampService.get(), "flow_command", arguments == null ? "" : arguments, meta
        );
        batchService.queueInteraction(interaction);
    }

    public void handleJoin(PlayerJoinEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(), TimestampService.get(), "join", "joined the server", contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }

    public void handleQuit(PlayerQuitEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(), TimestampService.get(), "leave", "left the server", contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }

    public void handleDeath(PlayerDeathEvent event) {
        // The death message is taken from the event unchanged.
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(), TimestampService.get(), "death", event.getDeathMessage(), contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }

    public void handleChat(ChatEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(), TimestampService.get(), "message", event.getMessage(), contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }

    /**
     * Forwards an advancement with its translatable key. Recipe unlocks are
     * not forwarded.
     */
    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        // The recipe check runs first, so a recipe unlock is dropped before any key translation or
        // context readout takes place.
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        String translatableKey = AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey());
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(), TimestampService.get(), "advancement", translatableKey, contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }

    public void shutdown() {
        // Nothing else in this class holds a thread or a queue, so stopping the batch service is
        // all there is to do.
        batchService.shutdown();
    }
}
