package eu.mc.sync.logic.services.command;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the command catalogue of this server.
 * <p>The command tree comes from Brigadier, the command dispatcher used by vanilla-based
 * servers. It is a tree, so this already yields the full usage of every command, subcommand and
 * branch -- no guessing needed.</p>
 * <p>Returns {@code null} whenever no Brigadier dispatcher is available; the caller then falls
 * back to its platform-specific strategy.</p>
 */
public final class CommandCatalogue {

    /** Counts the entries that follow. */
    public static final String COUNT_KEY = "commands=";
    /** One entry per line; repeated under the same key. */
    public static final String COMMAND_KEY = "cmd=";
    /**
     * Limits: lines for the full catalogue, lines for one command, characters per line, and lines
     * for continuations.
     */
    public static final int MAX_COMMANDS = 400;
    public static final int MAX_VARIANTS = 50;
    public static final int MAX_LINE = 300;
    public static final int MAX_CONTINUATIONS = 20;

    private CommandCatalogue() {
    }

    /**
     * @param dispatcher the server's CommandDispatcher, or null
     * @param source a command source used to evaluate requirements
     * @param only a single root command to describe, or null for all commands
     * @return the encoded catalogue, or null if Brigadier is not available
     */
    public static String fromBrigadier(Object dispatcher, Object source, String only) {
        if (dispatcher == null) {
            return null;
        }
        try {
            // Reached by reflection because the dispatcher type is only known at runtime.
            Object root = invoke(dispatcher, "getRoot", 0);
            if (root == null) {
                return null;
            }
            // A blank name counts as no name, giving the full catalogue.
            if (only != null && !only.trim().isEmpty()) {
                return oneCommand(dispatcher, root, source, only.trim());
            }
            return allCommands(dispatcher, root, source);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The usages continuing a typed prefix, filtered by the last, partially typed word; parameters
     * and variant branches always pass the filter. Returns null when Brigadier is not available.
     */
    public static String continuations(Object dispatcher, Object source, String typed) {
        if (dispatcher == null) {
            return null;
        }
        try {
            Object node = invoke(dispatcher, "getRoot", 0);
            if (node == null) {
                return null;
            }
            List<String> words = words(typed);
            // words() adds an empty last word for a trailing space. An empty partial then lets
            // every usage through the filter.
            String partial = words.isEmpty() ? "" : words.remove(words.size() - 1);
            StringBuilder walked = new StringBuilder();
            // Descends through literal children only. At the first word that is not a literal
            // child, such as an argument value, the walk stops and later words are ignored.
            for (String word : words) {
                Object child = literalChild(node, word);
                if (child == null) {
                    break;
                }
                node = child;
                walked.append(word).append(' ');
            }
            Method smartUsage = method(dispatcher, "getSmartUsage", 2);
            if (smartUsage == null) {
                return null;
            }
            // Usages are relative to the deepest node reached, so the walked words are put back in
            // front.
            Object usages = smartUsage.invoke(dispatcher, node, source);
            if (!(usages instanceof Map)) {
                return null;
            }
            String prefix = walked.toString();
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> lines = new ArrayList<>();
            for (Object usage : ((Map<?, ?>) usages).values()) {
                if (usage == null) {
                    continue;
                }
                String text = String.valueOf(usage);
                // An empty partial passes every usage.
                if (!lower.isEmpty() && !startsWithLiteral(text, lower)) {
                    continue;
                }
                lines.add(prefix + text);
                // Stops early. format applies the same limit after removing duplicates.
                if (lines.size() >= MAX_CONTINUATIONS) {
                    break;
                }
            }
            return format(lines, MAX_CONTINUATIONS);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean startsWithLiteral(String usage, String lowerPartial) {
        String head = usage.trim();
        // Only the head is tested. The caller passes the partial already lower-cased.
        if (head.startsWith("<") || head.startsWith("[") || head.startsWith("(")) {
            // A parameter or a variant branch matches anything typed here.
            return true;
        }
        return head.toLowerCase(Locale.ROOT).startsWith(lowerPartial);
    }

    private static Object literalChild(Object node, String word) throws Exception {
        Method childOf = method(node, "getChild", 1);
        return childOf == null ? null : childOf.invoke(node, word);
    }

    /** Splits typed text into words, dropping the leading slash and whitespace. */
    private static List<String> words(String typed) {
        List<String> words = new ArrayList<>();
        // Strips any number of leading slashes after trimming.
        String text = typed == null ? "" : typed.trim().replaceAll("^/+", "");
        for (String word : text.split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        // An empty input or a trailing space starts a new, empty word.
        if (typed != null && (typed.isEmpty() || typed.endsWith(" "))) {
            words.add("");
        }
        return words;
    }

    /** Every root command with the children it is known to branch into. */
    private static String allCommands(Object dispatcher, Object root, Object source) throws Exception {
        Method smartUsage = method(dispatcher, "getSmartUsage", 2);
        if (smartUsage == null) {
            return null;
        }
        Object usages = smartUsage.invoke(dispatcher, root, source);
        if (!(usages instanceof Map)) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Object usage : ((Map<?, ?>) usages).values()) {
            if (usage != null) {
                lines.add(String.valueOf(usage));
            }
        }
        return format(lines, MAX_COMMANDS);
    }

    /** Every way of typing one root command, one line per dispatchable variant and branch. */
    private static String oneCommand(Object dispatcher, Object root, Object source, String name)
            throws Exception {
        // The name is passed as given, with no lower-casing.
        Method childOf = method(root, "getChild", 1);
        Method allUsage = method(dispatcher, "getAllUsage", 3);
        if (childOf == null || allUsage == null) {
            return null;
        }
        Object node = childOf.invoke(root, name);
        if (node == null) {
            // An unknown command gives "commands=0" rather than null, so the caller does not fall
            // back.
            return format(new ArrayList<>(), MAX_VARIANTS);
        }
        // TRUE is Brigadier's restricted flag, which lists only branches whose requirements the
        // source meets.
        Object variants = allUsage.invoke(dispatcher, node, source, Boolean.TRUE);
        List<String> lines = new ArrayList<>();
        if (variants instanceof Object[]) {
            for (Object variant : (Object[]) variants) {
                if (variant != null) {
                    String text = String.valueOf(variant).trim();
                    // An empty variant means the bare command is itself dispatchable.
                    lines.add(text.isEmpty() ? name : name + " " + text);
                }
            }
        }
        // A found command always yields at least its own name.
        if (lines.isEmpty()) {
            lines.add(name);
        }
        return format(lines, MAX_VARIANTS);
    }

    public static String format(Collection<String> usages) {
        return format(usages, MAX_COMMANDS);
    }

    public static String format(Collection<String> usages, int max) {
        // LinkedHashSet drops duplicates and keeps first-seen order.
        Set<String> unique = new LinkedHashSet<>();
        for (String usage : usages == null ? new ArrayList<String>() : usages) {
            String line = clean(usage);
            if (line != null) {
                unique.add(line);
            }
            // Checked after each add, so only distinct lines count toward max.
            if (unique.size() >= max) {
                break;
            }
        }
        // Example output: "commands=2\ncmd=list\ncmd=say <message>". The count always equals the
        // number of following lines.
        StringBuilder answer = new StringBuilder(COUNT_KEY).append(unique.size());
        for (String line : unique) {
            answer.append('\n').append(COMMAND_KEY).append(line);
        }
        return answer.toString();
    }

    private static String clean(String usage) {
        if (usage == null) {
            return null;
        }
        // Line breaks would split one entry into several in the line-based format.
        String line = usage.replace('\n', ' ').replace('\r', ' ').trim();
        // Drop any leading slashes.
        while (line.startsWith("/")) {
            line = line.substring(1).trim();
        }
        if (line.isEmpty()) {
            return null;
        }
        // Cut to 300 characters and trimmed again, so the result may be shorter.
        return line.length() <= MAX_LINE ? line : line.substring(0, MAX_LINE).trim();
    }

    private static Object invoke(Object target, String name, int parameters) throws Exception {
        Method found = method(target, name, parameters);
        return found == null ? null : found.invoke(target);
    }

    private static Method method(Object target, String name, int parameters) {
        // getMethods already includes inherited public methods. The first method matching name and
        // parameter count is taken. Its order is unspecified, so overloads of equal arity are not
        // told apart.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterTypes().length == parameters) {
                    // Needed to invoke public methods declared on non-public implementation
                    // classes.
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
        }
        return null;
    }
}
