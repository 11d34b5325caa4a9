package eu.mc.sync.logic.services.flowcommand;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the flow commands the backend has set up registered on the server.
 * <p>
 * The list of command names is fetched regularly and shortly after
 * {@link #refreshSoon()} is called; the registered commands are adjusted
 * to match whenever the list changes.
 * </p>
 */
public class FlowCommandService {

    /** Interval between regular refreshes. */
    static final int REFRESH_SECONDS = 120;

    /** Delay before the refresh requested by {@link #refreshSoon()}. */
    static final int NUDGE_DELAY_SECONDS = 1;

    /** Upper bound of commands taken up from one list. */
    static final int MAX_COMMANDS = 25;

    private static final String ALLOWED = "abcdefghijklmnopqrstuvwxyz0123456789_-";

    private final PlatformAdapter platform;
    private final FlowCommandTransport transport;
    private ScheduledExecutorService scheduler;
    private volatile boolean running;
    /**
     * Stays null until the platform first accepts a list. It is volatile because current() reads
     * it from other threads than the refresh thread.
     */
    private volatile List<String> registered;

    public FlowCommandService(PlatformAdapter platform, FlowCommandTransport transport) {
        this.platform = platform;
        this.transport = transport;
    }

    /** Registers the commands the backend set up, and refreshes them regularly. */
    public void start() {
        running = true;
        // A single thread runs every refresh one after another, so apply() never runs
        // concurrently. The thread is a daemon so it cannot keep the JVM alive.
        scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mc-sync-flow-commands");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first fetch runs at once, not after REFRESH_SECONDS.
        schedule(0L);
    }

    /** Fetches the list of flow commands again shortly. */
    public void refreshSoon() {
        schedule(NUDGE_DELAY_SECONDS);
    }

    private void schedule(long delaySeconds) {
        if (!running || scheduler == null) {
            return;
        }
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    refreshOnce();
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ex) {
            // The scheduler refuses work once shutdownNow() has run, so stop scheduling from then
            // on.
            running = false;
        }
    }

    private void refreshOnce() {
        if (!running) {
            return;
        }
        try {
            List<String> names = transport.fetchNames();
            // No answer keeps the registered commands as they are. The finally block still
            // schedules the next regular refresh.
            if (names == null) {
                return;
            }
            apply(clean(names));
        } catch (RuntimeException ex) {
            platform.logSevere("Could not fetch the flow commands: " + ex.getMessage());
        } finally {
            // This runs after a failure or a null answer too, so the regular refresh never stops
            // on its own.
            schedule(REFRESH_SECONDS);
        }
    }

    /** Registers the list when it changed; an unchanged list is no call at all. */
    void apply(List<String> wanted) {
        // The comparison depends on order. While registered is null, the first list always goes to
        // the platform, even an empty one.
        if (wanted.equals(registered)) {
            return;
        }
        boolean accepted = platform.registerFlowCommands(wanted);
        // A refused list leaves registered unchanged, so the next refresh offers the list again.
        if (!accepted) {
            return;
        }
        registered = wanted;
        if (platform.getDevMode()) {
            platform.logInfo("Flow commands registered: " + wanted.size());
        }
    }

    /**
     * Reduces the raw backend answer to what is sane for being a command:
     * no duplicates, trimmed, lower case, at most 32 characters, harmless
     * characters only. Anything else is dropped silently.
     */
    static List<String> clean(List<String> names) {
        Set<String> kept = new LinkedHashSet<String>();
        for (String raw : names) {
            if (raw == null) {
                continue;
            }
            // Locale.ROOT keeps the lower-casing the same on every server locale.
            String name = raw.trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty() || name.length() > 32 || !onlyAllowed(name)) {
                continue;
            }
            kept.add(name);
            // Duplicates are dropped first and take no slot, so 30 raw names with 10 repeats still
            // yield 20.
            if (kept.size() >= MAX_COMMANDS) {
                break;
            }
        }
        // The names keep their first-seen order, which apply() relies on when it compares lists.
        return Collections.unmodifiableList(new ArrayList<String>(kept));
    }

    private static boolean onlyAllowed(String name) {
        for (int index = 0; index < name.length(); index++) {
            if (ALLOWED.indexOf(name.charAt(index)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The commands currently registered. */
    public List<String> current() {
        List<String> snapshot = registered;
        return snapshot == null ? Collections.<String>emptyList() : snapshot;
    }

    public void shutdown() {
        running = false;
        if (scheduler == null) {
            return;
        }
        scheduler.shutdownNow();
    }
}
