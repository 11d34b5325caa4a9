package eu.mc.sync.logic.service;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Hands the platform-neutral game events on to the {@link InteractionService}.
 */
public class EventCoordinator {

    private final PlatformAdapter platform;
    private final InteractionService interactionService;

    public EventCoordinator(final PlatformAdapter platform, final InteractionService interactionService) {
        this.platform = platform;
        this.interactionService = interactionService;
    }

    /** A player joined. */
    public void handleJoin(final PlayerJoinEvent event) {
        this.interactionService.handleJoin(event);
    }

    /** A player left. */
    public void handleQuit(final PlayerQuitEvent event) {
        this.interactionService.handleQuit(event);
    }

    /** A player died. */
    public void handleDeath(final PlayerDeathEvent event) {
        this.interactionService.handleDeath(event);
    }

    /** A player wrote in chat. */
    public void handleChat(final ChatEvent event) {
        this.interactionService.handleChat(event);
    }

    /** A player completed an advancement. */
    public void handleAdvancement(final PlayerAdvancementDoneEvent event) {
        this.interactionService.handleAdvancement(event);
    }
}
