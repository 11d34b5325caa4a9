package eu.mc.sync.logic.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

/**
 * Brings the messages from Discord into the game.
 *
 * <p>The message stream delivers them live. While it is not connected, a
 * daemon loop reads them instead, waiting as long as each read asks; after
 * every new stream connection the loop catches up once on what arrived while
 * the stream was away.</p>
 */
public class DownstreamService {

    /** Seconds between the looks at a connected stream. */
    static final int CONNECTED_CHECK_SECONDS = 1;

    /** Seconds to wait after a turn that failed. */
    static final int FAILED_TURN_SECONDS = 5;

    static final String THREAD_NAME = "mc-sync-downstream";

    private final PlatformAdapter platform;
    private final DiscordApi api;

    private volatile boolean running;
    private volatile Thread loop;

    /** The stream connections already caught up on; only the loop thread uses it. */
    private long seenConnectCount;

    /**
     * @param platform for logging
     * @param api      the Discord bot API
     */
    public DownstreamService(final PlatformAdapter platform, final DiscordApi api) {
        this.platform = platform;
        this.api = api;
    }

    /**
     * Starts the message stream and the daemon loop that reads while the
     * stream is not connected.
     */
    public void start() {
        this.api.startMessageStream();
        this.running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, THREAD_NAME);
        thread.setDaemon(true);
        this.loop = thread;
        thread.start();
    }

    /**
     * Ends the loop without waiting for it and shuts the API's services down.
     */
    public void shutdown() {
        this.running = false;
        Thread thread = this.loop;
        if (thread != null) {
            thread.interrupt();
        }
        this.api.shutdown();
    }

    private void runLoop() {
        while (this.running) {
            int waitSeconds;
            try {
                waitSeconds = turn();
            } catch (RuntimeException e) {
                this.platform.logSevere("Could not read the messages from Discord: " + e.getMessage());
                waitSeconds = FAILED_TURN_SECONDS;
            }
            sleep(waitSeconds);
        }
    }

    /**
     * One turn of the loop.
     *
     * @return the seconds to wait before the next turn
     */
    private int turn() {
        if (!this.api.isMessageStreamConnected()) {
            return this.api.awaitMessagesFromDiscord();
        }
        long connectCount = this.api.messageStreamConnectCount();
        if (connectCount != this.seenConnectCount) {
            this.seenConnectCount = connectCount;
            this.api.broadcastMessagesFromDiscord();
        }
        return CONNECTED_CHECK_SECONDS;
    }

    private void sleep(final int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // shutdown() wakes the loop; it sees that it is no longer running.
        }
    }
}
