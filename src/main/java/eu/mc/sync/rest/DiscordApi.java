package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.logic.services.flowcommand.FlowCommandService;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.ConsoleUploadService;
import eu.mc.sync.rest.service.FlowCommandListService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.RemoteHttpRequestService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;

/**
 * Facade over the transport to the Discord bot API.
 *
 * <p>
 * The work is delegated to services: {@link InteractionBatchService} ships player interactions to the bot,
 * {@link MessageService} pulls pending Discord messages, and {@link StreamService} keeps the message stream connected.
 */
public class DiscordApi {

    private final InteractionBatchService interactionBatchService;
    private final MessageService messageService;
    private final StreamService streamService;
    private final RemoteCommandService commandService;
    private final RemoteHttpService httpService;
    private final FlowCommandService flowCommands;
    private final LiveConsoleService liveConsole;
    private final CommandCataloguePublisher commandCatalogue;

    /**
     * Creates the API facade, sharing one Gson instance and one connection service between all services;
     * {@link MessageService} and {@link StreamService} show Discord messages through a common
     * {@link DiscordMessageDispatcher}.
     *
     * @param platform the platform adapter for logging, broadcasts and the API token
     */
    public DiscordApi(PlatformAdapter platform) {
        // One Gson and one connection service are shared by every service built below.
        Gson gson = JsonUtils.createGson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader responseReader = new HttpResponseReader();
        // A single dispatcher for both the message read and the stream, so its dedup memory covers
        // both. A separate instance for each would show a message twice.
        DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform);

        // Built first because the command service takes it.
        this.liveConsole = new LiveConsoleService(platform,
                new ConsoleUploadService(platform, gson, connections, responseReader));
        // The command and HTTP services must exist before the message and stream services. The
        // method references below bind this.commandService and this.httpService when they are
        // created and throw if those fields are still null.
        this.commandService = new RemoteCommandService(platform,
                new CommandService(platform, gson, connections, responseReader), liveConsole);
        this.httpService = new RemoteHttpService(platform,
                new RemoteHttpRequestService(platform, gson, connections, responseReader));
        // Also has to come before the stream service, which takes refreshSoon from it.
        this.flowCommands = new FlowCommandService(platform,
                new FlowCommandListService(platform, gson, connections, responseReader));
        this.commandCatalogue = new CommandCataloguePublisher(platform,
                new CommandCatalogueUploadService(platform, gson, connections, responseReader));

        this.interactionBatchService = new InteractionBatchService(platform, gson, connections, responseReader);
        this.messageService = new MessageService(platform, gson, connections, responseReader, dispatcher,
                this.commandService::drainPending, this.httpService::drainPending);
        this.streamService = new StreamService(platform, gson, connections, responseReader, dispatcher,
                this.commandService, this.httpService, this.flowCommands::refreshSoon);
    }

    /** @see InteractionBatchService#sendInteractionBatch(java.util.List, String) */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        return interactionBatchService.sendInteractionBatch(interactions, batchId);
    }

    /** @see MessageService#broadcastMessagesFromDiscord() */
    public int broadcastMessagesFromDiscord() {
        return messageService.broadcastMessagesFromDiscord();
    }

    /** @see MessageService#awaitMessagesFromDiscord() */
    public int awaitMessagesFromDiscord() {
        return messageService.awaitMessagesFromDiscord();
    }

    /** @see StreamService#start() */
    public void startMessageStream() {
        streamService.start();
    }

    /** Starts the live console pipe. */
    public void startLiveConsole() {
        liveConsole.start();
    }

    /** Starts publishing the command catalogue. */
    public void startCommandCatalogue() {
        commandCatalogue.start();
    }

    /** Starts the flow command service. */
    public void startFlowCommands() {
        flowCommands.start();
    }

    /** Stops the message stream and shuts all background services down. */
    public void shutdown() {
        // The stream goes first, because it feeds the command and HTTP services that shut down
        // next.
        streamService.stop();
        commandService.shutdown();
        httpService.shutdown();
        flowCommands.shutdown();
        liveConsole.shutdown();
        commandCatalogue.stop();
    }

    /** @see StreamService#isConnected() */
    public boolean isMessageStreamConnected() {
        return streamService.isConnected();
    }

    /** @see StreamService#connectCount() */
    public long messageStreamConnectCount() {
        return streamService.connectCount();
    }
}
