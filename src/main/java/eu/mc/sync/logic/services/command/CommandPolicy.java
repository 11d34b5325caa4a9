package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decides which Discord commands may execute on this server.
 * <p>The default is whitelist mode: only the {@code whitelist add / remove / list} commands may be
 * run from Discord. In allow mode the configured allow-list is accepted as well; in all mode
 * everything is, and in off mode nothing is.</p>
 * <p>The policy filters commands by base command, with namespaces and leading slashes removed.</p>
 */
public final class CommandPolicy {

    /** No commands from Discord at all. */
    public static final String MODE_OFF = "off";
    /** Minimal default: only the whitelist commands. */
    public static final String MODE_WHITELIST = "whitelist";
    /** As {@link #MODE_WHITELIST}, plus the configured allow-list. */
    public static final String MODE_ALLOW_LIST = "allow";
    /** Everything may run from Discord, including commands added later. */
    public static final String MODE_ALL = "all";

    /** The whitelist commands as patterns: {@code whitelist add <player>}, {@code whitelist remove <player>}, {@code whitelist list}. */
    static final List<CommandPattern> WHITELIST_COMMANDS =
            patterns("whitelist add *", "whitelist remove *", "whitelist list");

    /** Already normalized to one of the MODE_* constants. */
    private final String mode;
    /**
     * Consulted only in allow mode.
     */
    private final List<CommandPattern> extraAllowed;

    public CommandPolicy(String mode, String allowedNames) {
        // A null or unknown mode becomes whitelist: " ALL " gives all, while "everything" gives
        // whitelist.
        this.mode = normalizeMode(mode);
        this.extraAllowed = parseNames(allowedNames);
    }

    /** Is this server accepting commands from Discord at all? True for every mode but off. */
    public boolean isEnabled() {
        return !MODE_OFF.equals(mode);
    }

    /**
     * The per-call decision: may this command line run from Discord now? Fails for an empty line
     * unless the mode is all.
     */
    public boolean allows(String command) {
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        // A blank line, or slashes only, gives an empty base.
        if (baseCommand(command).isEmpty()) {
            return false;
        }
        // The whitelist patterns apply in both whitelist and allow modes.
        if (anyMatches(WHITELIST_COMMANDS, command)) {
            return true;
        }
        return MODE_ALLOW_LIST.equals(mode) && anyMatches(extraAllowed, command);
    }

    /**
     * Would the per-call check possibly allow a command starting like the given usage? Only the
     * words the usage and a pattern share are compared.
     */
    public boolean couldAllow(String usage) {
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        // Looser than allows. "whitelist (add|remove) <targets>" passes because its shared words
        // fit "whitelist add *".
        List<String> words = CommandPattern.usageWords(usage);
        if (words.isEmpty()) {
            return false;
        }
        if (anyCouldPrecede(WHITELIST_COMMANDS, words)) {
            return true;
        }
        return MODE_ALLOW_LIST.equals(mode) && anyCouldPrecede(extraAllowed, words);
    }

    private static boolean anyCouldPrecede(List<CommandPattern> patterns, List<String> words) {
        for (CommandPattern pattern : patterns) {
            if (pattern.couldPrecede(words)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyMatches(List<CommandPattern> patterns, String command) {
        for (CommandPattern pattern : patterns) {
            if (pattern.matches(command)) {
                return true;
            }
        }
        return false;
    }

    /** The refusal text for a denied command. */
    public String rejectionReason(String command) {
        if (!isEnabled()) {
            return "This Minecraft server does not accept commands from Discord (commands.mode: off).";
        }
        return "This Minecraft server does not allow '" + baseCommand(command)
                + "' (commands.mode: " + mode + ").";
    }

    public String getMode() {
        return mode;
    }

    /** The patterns a Discord command may match. Empty when commands are off or all are allowed. */
    public List<CommandPattern> allowedPatterns() {
        // Empty in both off and all mode, so callers must check the mode to tell them apart.
        if (!isEnabled() || MODE_ALL.equals(mode)) {
            return Collections.emptyList();
        }
        List<CommandPattern> all = new ArrayList<>(WHITELIST_COMMANDS);
        if (MODE_ALLOW_LIST.equals(mode)) {
            all.addAll(extraAllowed);
        }
        return Collections.unmodifiableList(all);
    }

    /** Extracts the lower-cased base command from a command line, dropping the slash and arguments. */
    static String baseCommand(String command) {
        if (command == null) {
            return "";
        }
        String trimmed = command.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        // Cut at the first whitespace before looking for ':', so only a namespace on the first
        // word is removed.
        int space = indexOfWhitespace(trimmed);
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }
        // strip a namespace prefix such as "minecraft:say"
        int colon = trimmed.lastIndexOf(':');
        // lastIndexOf means "a:b:say" gives "say".
        if (colon >= 0) {
            trimmed = trimmed.substring(colon + 1);
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static int indexOfWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeMode(String mode) {
        if (mode == null) {
            return MODE_WHITELIST;
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        if (MODE_OFF.equals(normalized) || MODE_ALLOW_LIST.equals(normalized) || MODE_ALL.equals(normalized)) {
            return normalized;
        }
        return MODE_WHITELIST;
    }

    private static List<CommandPattern> parseNames(String names) {
        if (names == null) {
            return Collections.emptyList();
        }
        // "say, tp *" gives the patterns "say" and "tp *". Blank entries are dropped because parse
        // returns null for them.
        return patterns(names.split(","));
    }

    private static List<CommandPattern> patterns(String... values) {
        List<CommandPattern> parsed = new ArrayList<>();
        for (String value : values) {
            CommandPattern pattern = CommandPattern.parse(value);
            if (pattern != null) {
                parsed.add(pattern);
            }
        }
        return Collections.unmodifiableList(parsed);
    }
}
