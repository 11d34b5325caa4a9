package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One command pattern of a whitelist. The first word is the base command and matches the command
 * to run. Any further words form a prefix, so a pattern limits both the command and its subcommand.
 * <p>A word of {@value #ANY_WORD} accepts any argument. When comparing against a usage, a
 * placeholder word ({@code <...>}, {@code [...]}) accepts any pattern word and a variant word
 * ({@code (restart|start)}) accepts each of its options.</p>
 */
public final class CommandPattern {

    /**
     * Accepts exactly one word, whatever it is.
     */
    private static final String ANY_WORD = "*";
    private final List<String> words;

    private CommandPattern(List<String> words) {
        this.words = words;
    }

    /** @return null for an empty or invalid pattern */
    public static CommandPattern parse(String pattern) {
        if (pattern == null) {
            return null;
        }
        List<String> words = words(pattern);
        if (words.isEmpty()) {
            return null;
        }
        // "/minecraft:Whitelist add *" is stored as [whitelist, add, *].
        words.set(0, CommandPolicy.baseCommand(words.get(0)));
        if (words.get(0).isEmpty()) {
            return null;
        }
        return new CommandPattern(words);
    }

    /** Matches a full command line as executed, e.g. {@code whitelist add Steve}. */
    public boolean matches(String command) {
        List<String> actual = words(command);
        // The pattern is a prefix: "whitelist list extra" matches "whitelist list", but
        // "whitelist" alone does not.
        if (actual.isEmpty() || actual.size() < words.size()) {
            return false;
        }
        // Normalized like the pattern's first word, so a namespace or slash makes no difference.
        actual.set(0, CommandPolicy.baseCommand(actual.get(0)));
        for (int i = 0; i < words.size(); i++) {
            String expected = words.get(i);
            if (!ANY_WORD.equals(expected) && !expected.equals(actual.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Could this pattern match something that starts like the given usage? Only the words present
     * in both are compared; any exact mismatch among them rules the pattern out.
     */
    public boolean couldPrecede(List<String> usage) {
        // Unlike matches, a usage shorter than the pattern can still pass.
        if (usage.isEmpty()) {
            return false;
        }
        List<String> actual = new ArrayList<>(usage);
        // Copied so the caller's list is left unchanged.
        actual.set(0, CommandPolicy.baseCommand(actual.get(0)));
        int shared = Math.min(words.size(), actual.size());
        for (int i = 0; i < shared; i++) {
            if (!compatible(words.get(i), actual.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean compatible(String expected, String actual) {
        if (ANY_WORD.equals(expected)) {
            return true;
        }
        // Pattern words are already lower-case from parse.
        String word = actual.toLowerCase(Locale.ROOT);
        if (isPlaceholder(word)) {
            return true;
        }
        // A parenthesised word without '|' falls through to the exact comparison.
        if (isAlternation(word)) {
            for (String option : alternatives(word)) {
                if (expected.equals(option)) {
                    return true;
                }
            }
            return false;
        }
        return expected.equals(word);
    }

    private static boolean isPlaceholder(String word) {
        return word.startsWith("<") || word.startsWith("[");
    }

    private static boolean isAlternation(String word) {
        return word.startsWith("(") && word.contains("|");
    }

    private static List<String> alternatives(String word) {
        // "(restart|start)" gives the options restart and start.
        String inner = word.replaceAll("^[(\\[]+", "").replaceAll("[)\\]]+$", "");
        List<String> options = new ArrayList<>();
        for (String option : inner.split("\\|")) {
            String trimmed = option.trim();
            if (!trimmed.isEmpty()) {
                options.add(trimmed);
            }
        }
        return options;
    }

    /** Splits a rendered usage into lower-cased words, as {@link #matches} does. */
    public static List<String> usageWords(String usage) {
        return words(usage);
    }

    public String commandWord() {
        return words.get(0);
    }

    @Override
    public String toString() {
        return String.join(" ", words);
    }

    private static List<String> words(String value) {
        List<String> words = new ArrayList<>();
        if (value == null) {
            return words;
        }
        // The whole value is lower-cased, so every comparison ignores case.
        for (String word : value.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
