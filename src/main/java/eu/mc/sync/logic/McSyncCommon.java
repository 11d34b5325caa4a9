package eu.mc.sync.logic;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.service.EventCoordinator;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.update.UpdateService;

/**
 * The platform-independent heart of MC-Sync.
 *
 * <p>Every loader's entry class delegates here: it constructs the object with
 * its {@link PlatformAdapter}, calls {@link #init()} once at startup and
 * {@link #shutdown()} once at stop, and routes the platform-neutral events
 * (joins, quits, deaths, chat, advancements).</p>
 *
 * <p>There are no reference count or lifecycle guards inside: each hook is
 * meant to run exactly once per loader lifecycle.</p>
 */
public class McSyncCommon {

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final InteractionService interactionService;
    private final DownstreamService downstreamService;
    private final EventCoordinator eventCoordinator;
    private final UpdateService updateService;
    private final DiscordChatMutes mutes;

    /**
     * Creates the common logic for the given platform and wires all services
     * together.
     *
     * @param platform the loader-specific implementations
     */
    public McSyncCommon(final PlatformAdapter platform) {
        // Construction only wires objects together. Nothing starts until init() runs.
        this.platform = platform;
        // Built before the services below, which all take this same api instance.
        this.api = new DiscordApi(platform);
        this.mutes = new DiscordChatMutes(platform.muteStore());
        // Must exist before the EventCoordinator, which receives it.
        this.interactionService = new InteractionService(platform, this.api);
        this.downstreamService = new DownstreamService(platform, this.api);
        this.eventCoordinator = new EventCoordinator(platform, this.interactionService);
        this.updateService = new UpdateService(platform, JsonUtils.createGson());
    }

    /**
     * Starts the services and announces server start. Call once at loader
     * start, after installing the platform.
     */
    public void init() {
        // Services start in the order below. The server-start announcement runs last, after the
        // LuckPerms hook is attached.
        this.platform.logDebug("Initializing " + BuildInfo.get() + " ...");

        // start the message stream
        this.downstreamService.start();

        // live console
        this.api.startLiveConsole();

        // command catalogue service
        this.api.startCommandCatalogue();

        // flow command service
        this.api.startFlowCommands();

        // self-update check, run in the background
        this.updateService.checkInBackground();

        // "rank change" trigger: hook LuckPerms so a rank change reaches the
        // interaction service
        LuckPermsRanks.attach(this.platform, this.interactionService::handleRankChange);

        // Announces the start only once every service above has been started.
        this.interactionService.handleServerStart();

        this.platform.logDebug("McSync Common initialized successfully!");
    }

    /**
     * Announces server shutdown and stops the services. Call once at loader
     * stop.
     */
    public void shutdown() {
        this.platform.logDebug("Shutting down McSync Common...");
        // The stop is announced before the interaction service is shut down.
        this.interactionService.handleServerStop();
        this.interactionService.shutdown();
        // The message stream is stopped last.
        this.downstreamService.shutdown();
        this.platform.logDebug("McSync Common shut down successfully!");
    }

    /** @return the Discord-chat mutes, for the mute/unmute commands */
    public DiscordChatMutes mutes() {
        return this.mutes;
    }

    /** @return {@code true} while the message stream is connected (for status commands) */
    public boolean isStreamConnected() {
        return this.api.isMessageStreamConnected();
    }

    // -- event routing --------------------------------------------------------

    /** Routes one captured console line to the interaction service. */
    public void onConsoleLine(final String level, final String message) {
        this.interactionService.handleConsoleLine(level, message);
    }

    /** Routes a player join. */
    public void onJoin(final PlayerJoinEvent event) {
        this.eventCoordinator.handleJoin(event);
    }

    /** Routes a player quit. */
    public void onQuit(final PlayerQuitEvent event) {
        // Drops what LuckPermsRanks holds for this name before the quit is routed on.
        LuckPermsRanks.forget(event.getPlayerName());
        this.eventCoordinator.handleQuit(event);
    }

    /** Routes a player death. */
    public void onDeath(final PlayerDeathEvent event) {
        this.eventCoordinator.handleDeath(event);
    }

    /** Routes a player chat line. */
    public void onChat(final ChatEvent event) {
        this.eventCoordinator.handleChat(event);
    }

    /** Routes an advancement completion. */
    public void onAdvancement(final PlayerAdvancementDoneEvent event) {
        this.eventCoordinator.handleAdvancement(event);
    }

    /** Routes an in-game command that a flow subscribed to. */
    public void onFlowCommand(final String playerName, final String command, final String arguments) {
        this.interactionService.handleFlowCommand(playerName, command, arguments);
    }
}
