/*
 * Pulls the usage lines out of an encoded catalogue answer, cuts that list into pages of a fixed
 * size numbered from one, and turns the list's contents and size into a fingerprint string.
 */
package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Slices an already-encoded catalogue answer (see {@link CommandCatalogue}) into the pages the API
 * receives.
 */
public final class CommandCataloguePages {

    public static final int PAGE_SIZE = 100;

    private CommandCataloguePages() {
    }

    /** The bare usages out of an encoded catalogue answer, order preserved. */
    public static List<String> linesOf(String answer) {
        List<String> lines = new ArrayList<>();
        if (answer == null || answer.isEmpty()) {
            return lines;
        }
        // The \R pattern splits on any line break, including CRLF; lines without the command key,
        // such as the leading count line, are skipped.
        for (String line : answer.split("\\R")) {
            if (line.startsWith(CommandCatalogue.COMMAND_KEY)) {
                String usage = line.substring(CommandCatalogue.COMMAND_KEY.length()).trim();
                if (!usage.isEmpty()) {
                    lines.add(usage);
                }
            }
        }
        return lines;
    }

    public static int pageCount(int total) {
        // An empty list still counts as one page; 250 usages give (250 + 99) / 100 = 3 pages.
        return total <= PAGE_SIZE ? 1 : (total + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    public static List<String> page(List<String> commands, int page) {
        // Page 3 of 250 usages covers indexes 200 to 249; page zero or any page past the end
        // yields an empty list.
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= commands.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(commands.subList(from, Math.min(from + PAGE_SIZE, commands.size())));
    }

    /** Changes when a command is added, removed or reworded. */
    public static String fingerprint(List<String> commands) {
        // A base-31 rolling hash over every character, plus a newline after each usage, so both
        // order and word boundaries affect the result.
        long sum = 1125899906842597L;
        for (String command : commands) {
            for (int index = 0; index < command.length(); index++) {
                sum = 31 * sum + command.charAt(index);
            }
            sum = 31 * sum + '\n';
        }
        return Long.toHexString(sum) + "-" + commands.size();
    }
}
