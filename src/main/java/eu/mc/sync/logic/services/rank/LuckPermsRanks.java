package eu.mc.sync.logic.services.rank;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

/**
 * Reports each player's LuckPerms groups when they change. Attaches to LuckPerms' event bus through the optional
 * LuckPerms API; {@link #attach} does nothing when that API is not on the classpath.
 */
public final class LuckPermsRanks {

    /**
     * Looked up by name, not referenced, so the presence check works without LuckPerms on the
     * classpath.
     */
    private static final String MARKER = "net.luckperms.api.LuckPerms";

    /** Last reported groups per player (name lower-case -> groups), so only real changes are reported. */
    private static final Map<String, List<String>> LAST = new ConcurrentHashMap<>();

    /** How many background attach retries are made at most, and the seconds between them. */
    private static final int ATTACH_ATTEMPTS = 6;
    private static final int ATTACH_RETRY_SECONDS = 10;

    private LuckPermsRanks() {
    }

    /**
     * Register the rank listener on {@code UserDataRecalculateEvent} if LuckPerms is present. When the LuckPerms API
     * has not been loaded yet ({@link LuckPermsProvider#get()} throws {@link IllegalStateException}), the attach is
     * retried by a background task.
     */
    public static void attach(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
        if (!isPresent()) {
            return;
        }
        if (tryAttach(platform, onChange)) {
            return;
        }
        retryLater(platform, onChange);
    }

    /**
     * @return true once LuckPerms is attached (or failed with an unexpected error, which is reported — the rank
     * bridge then stays off); false while LuckPerms is not ready yet, so it can be tried again later
     */
    private static boolean tryAttach(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
        try {
            EventBus events = LuckPermsProvider.get().getEventBus();
            // Subscribed once; every recalculation runs report, which filters out unchanged
            // groups.
            events.subscribe(UserDataRecalculateEvent.class, event -> report(event.getUser(), onChange));
            if (platform.getDevMode()) platform.logInfo("LuckPerms found -- ranks are reported to Discord.");
            return true;
        } catch (IllegalStateException notReadyYet) {
            // LuckPerms has not registered its service yet.
            return false;
        } catch (RuntimeException | LinkageError e) {
            platform.logSevere("Could not attach to LuckPerms, ranks are not reported: " + e);
            // True here stops the retries: an unexpected failure is not retried.
            return true;
        }
    }

    /** Retries the attach on a daemon thread until it succeeds or the attempts run out. */
    private static void retryLater(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
        // Daemon thread, so a pending retry never keeps the JVM alive at shutdown.
        ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "mcsync-luckperms-attach");
            thread.setDaemon(true);
            return thread;
        });

        AtomicInteger left = new AtomicInteger(ATTACH_ATTEMPTS);
        retries.scheduleAtFixedRate(() -> {
            // The counter only drops after a failed attempt. With 6 attempts every 10 seconds, the
            // first at 10 seconds, retrying ends about 60 seconds after attach.
            if (tryAttach(platform, onChange) || left.decrementAndGet() <= 0) {
                retries.shutdown();
            }
        }, ATTACH_RETRY_SECONDS, ATTACH_RETRY_SECONDS, TimeUnit.SECONDS);
    }

    /** Whether the optional LuckPerms API is on the classpath. */
    public static boolean isPresent() {
        try {
            Class.forName(MARKER);
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /** Forget a player that left, so a later re-join is reported again even if the ranks are unchanged. */
    public static void forget(String playerName) {
        // Lower-cased with Locale.ROOT to match the key written by report.
        if (playerName != null) LAST.remove(playerName.toLowerCase(Locale.ROOT));
    }

    /** Report the player's current groups, but only when they changed since the last report. */
    static void report(User user, BiConsumer<String, List<String>> onChange) {
        String name = user.getUsername();
        if (name == null || name.isEmpty()) return;
        List<String> groups = groupsOf(user);
        // The new groups are stored before comparing. A player's first report always fires, even
        // with no groups, because an empty list never equals null.
        List<String> previous = LAST.put(name.toLowerCase(Locale.ROOT), groups);
        if (groups.equals(previous)) return;
        onChange.accept(name, groups);
    }

    /** The user's LuckPerms groups as lower-case, sorted names. */
    static List<String> groupsOf(User user) {
        List<String> groups = new ArrayList<>();
        user.getNodes(NodeType.INHERITANCE).forEach(node -> {
            String group = node.getGroupName();
            // Blank group names are skipped. Sorting makes a different node order count as no
            // change.
            if (group != null && !group.isEmpty()) groups.add(group.toLowerCase(Locale.ROOT));
        });
        Collections.sort(groups);
        return groups;
    }
}
