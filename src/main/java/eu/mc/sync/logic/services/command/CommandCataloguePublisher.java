package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the command catalogue of this server up to date on the API.
 * <p>A short startup delay lets the server finish booting, and a long scheduled refresh picks up
 * later changes. The refresh contacts the API only when the fingerprint has actually changed.</p>
 */
public final class CommandCataloguePublisher {

    /** Delay before the first upload. */
    static final int FIRST_DELAY_SECONDS = 30;
    /**
     * 21600 seconds between the end of one run and the start of the next.
     */
    static final int REFRESH_HOURS = 6;

    private final PlatformAdapter platform;
    private final Upload upload;
    /**
     * Guarded by the synchronized start and stop.
     */
    private ScheduledExecutorService ticker;
    /**
     * Set only after every page succeeds, so a partial upload is retried in full on the next run.
     */
    private volatile String sent;

    public CommandCataloguePublisher(PlatformAdapter platform, Upload upload) {
        this.platform = platform;
        this.upload = upload;
    }

    public synchronized void start() {
        // A second start while running does nothing.
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-command-catalogue");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Fixed delay, so runs never overlap.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                publish();
            }
        }, FIRST_DELAY_SECONDS, TimeUnit.HOURS.toSeconds(REFRESH_HOURS), TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            // Interrupts a running publish. The ticker can be started again, and sent is kept, so
            // an unchanged catalogue is not resent.
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /**
     * Sends the catalogue when it differs from what was last sent.
     *
     * @return true when every page was sent
     */
    boolean publish() {
        try {
            String answer = platform.commandCatalogue(null);
            if (answer == null) {
                return false;
            }
            // Only commands the current policy allows are uploaded.
            answer = InternalQuery.allowedOnly(answer,
                    new CommandPolicy(platform.getCommandMode(), platform.getAllowedCommands()));
            List<String> commands = CommandCataloguePages.linesOf(answer);
            String fingerprint = CommandCataloguePages.fingerprint(commands);
            if (fingerprint.equals(sent)) {
                return false;
            }
            int pages = CommandCataloguePages.pageCount(commands.size());
            for (int page = 1; page <= pages; page++) {
                // Every page carries the same total and fingerprint. The first refusal stops the
                // upload and leaves sent unchanged.
                if (!upload.send(page, pages, commands.size(), fingerprint,
                        CommandCataloguePages.page(commands, page))) {
                    return false;
                }
            }
            sent = fingerprint;
            return true;
        } catch (RuntimeException e) {
            if (platform.getDevMode()) {
                platform.logInfo("MC-Sync: the command list could not be sent: " + e);
            }
            return false;
        }
    }

    /** Sends one page; returns false to stop the upload. */
    public interface Upload {
        /**
         * page counts from 1 up to pages.
         */
        boolean send(int page, int pages, int total, String fingerprint, List<String> commands);
    }
}
