package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recognises and answers the {@code mcsync:*} inquiries the bots send through
 * the console-command channel.
 *
 * There is no "mcsync:close". The live console is opened for the number of
 * seconds given with {@code mcsync:console <seconds>}; closing it is left to
 * the console window.
 */
public final class InternalQuery {

	/**
	 * The three bare inquiries must match exactly after normalisation. With anything behind them
	 * the command is not an inquiry and goes to the dispatcher like any other.
	 */
	public static final String ONLINE_PLAYERS = "mcsync:players";
	public static final String STATISTICS = "mcsync:stats";
	public static final String SERVER_STATUS = "mcsync:status";

	/** The server icon. */
	public static final String SERVER_ICON = "mcsync:icon";

	/** The whitelist, as far as the platform reports one. */
	public static final String WHITELIST = "mcsync:whitelist";

	/**
	 * Opens the live console for the given number of seconds, or for
	 * {@link #DEFAULT_CONSOLE_SECONDS} without a number.
	 */
	public static final String CONSOLE = "mcsync:console";

	/**
	 * Reports the gate itself: the mode and every allowed pattern, one per line.
	 */
	public static final String COMMANDS = "mcsync:commands";

	/**
	 * Lists the commands this server has that the policy could allow, trimmed to
	 * the answer budget. The optional argument restricts the list to the given
	 * prefix.
	 */
	public static final String COMMAND_LIST = "mcsync:commandlist";

	/**
	 * Like {@link #COMMAND_LIST}, but answers with what can follow the command
	 * typed so far. The argument is the command typed so far, taken from the
	 * raw command.
	 */
	public static final String COMMAND_NEXT = "mcsync:commandnext";

	/** Watch time when no number is given. */
	private static final int DEFAULT_CONSOLE_SECONDS = 60;

	private static final String PLAYERS_KEY = "players=";

	private InternalQuery() {
	}

	/**
	 * Whether the command is one of this mod's own inquiries and must therefore not be
	 * handed to the server's command dispatcher.
	 */
	public static boolean is(String command) {
		// normalize turns null into "", so none of the checks below ever sees null.
		String normalized = normalize(command);
		return ONLINE_PLAYERS.equals(normalized)
				|| STATISTICS.equals(normalized)
				|| SERVER_STATUS.equals(normalized)
				|| SERVER_ICON.equals(normalized)
				|| WHITELIST.equals(normalized)
				|| COMMANDS.equals(normalized)
				|| isCommandList(normalized)
				|| isCommandNext(normalized)
				|| isConsole(normalized);
	}

	/**
	 * Builds the reply for an inquiry, or an empty string when the command is none of
	 * the known inquiries.
	 */
	public static String answer(String command, PlatformAdapter platform, ConsoleWindow console) {
		return answer(command, platform, console, null);
	}

	/**
	 * As above, but with the command policy. The policy filters the command lists and is
	 * reported by {@link #COMMANDS}; without it those answers stay empty.
	 */
	public static String answer(String command, PlatformAdapter platform, ConsoleWindow console,
			CommandPolicy policy) {
		String normalized = normalize(command);
		if (COMMANDS.equals(normalized)) {
			return commands(policy);
		}
		if (isCommandNext(normalized)) {
			// The raw command is passed, not the normalised one, so the typed text keeps its case
			// for the platform.
			return allowedOnly(continuations(command, platform), policy);
		}
		if (isCommandList(normalized)) {
			return allowedOnly(catalogue(normalized, platform), policy);
		}
		if (isConsole(normalized)) {
			return console(normalized, console);
		}
		if (STATISTICS.equals(normalized)) {
			return platform.playerStatistics();
		}
		if (SERVER_STATUS.equals(normalized)) {
			return platform.serverStatus();
		}
		if (SERVER_ICON.equals(normalized)) {
			return platform.serverIcon();
		}
		if (WHITELIST.equals(normalized)) {
			return whitelist(platform);
		}
		// Every unknown command ends here with an empty answer; only the players inquiry gets past
		// this check.
		if (!ONLINE_PLAYERS.equals(normalized)) {
			return "";
		}
		List<String> players = platform.onlinePlayers();
		// Names are joined without spaces, e.g. ["Alex", "Sam"] gives "Alex,Sam". A null or empty
		// list gives "".
		return players == null || players.isEmpty() ? "" : String.join(",", players);
	}

	/**
	 * Whether this is the console inquiry at all — the bare word or with a number behind
	 * it. Anything else that merely starts with the prefix is not an inquiry.
	 */
	private static boolean isConsole(String normalized) {
		// The required space keeps "mcsync:consolex" from counting as the console inquiry.
		return normalized.equals(CONSOLE) || normalized.startsWith(CONSOLE + " ");
	}

	private static boolean isCommandList(String normalized) {
		return normalized.equals(COMMAND_LIST) || normalized.startsWith(COMMAND_LIST + " ");
	}

	/**
	 * Whether this is the next-branches inquiry — the bare word or the word with the
	 * typed command behind it. Anything merely starting with the prefix is not an inquiry.
	 */
	private static boolean isCommandNext(String normalized) {
		return normalized.equals(COMMAND_NEXT) || normalized.startsWith(COMMAND_NEXT + " ");
	}

	/**
	 * Everything the player has typed after the inquiry. It is read from the raw command,
	 * not from the normalised one, so case and trailing whitespace reach the platform
	 * unchanged; only leading whitespace and slashes are removed.
	 */
	private static String continuations(String command, PlatformAdapter platform) {
		// Only leading whitespace is cut, so trailing spaces in what was typed survive.
		String raw = command == null ? "" : command.replaceFirst("^\\s+", "");
		while (raw.startsWith("/")) {
			raw = raw.substring(1).replaceFirst("^\\s+", "");
		}
		// The prefix length does not depend on case, so it also fits a raw command typed in upper
		// case.
		int body = COMMAND_NEXT.length();
		// Only the single separator after the inquiry word is skipped, and any further spaces stay
		// in typed. "/mcsync:commandnext tp Al" gives "tp Al", and "mcsync:commandnext " gives "".
		String typed = raw.length() <= body ? "" : raw.substring(body + 1);
		String lines = platform.commandContinuations(typed);
		return lines == null ? "" : lines;
	}

	/**
	 * The command catalogue. Everything after the inquiry word is treated as the prefix,
	 * and any leading {@code /} the player typed is stripped.
	 */
	private static String catalogue(String normalized, PlatformAdapter platform) {
		int space = normalized.indexOf(' ');
		// The prefix comes from the normalised command, so it reaches the platform in lower case.
		String only = space < 0 ? null : normalized.substring(space + 1).trim();
		if (only != null && only.startsWith("/")) {
			only = only.substring(1).trim();
		}
		// A blank prefix is passed as null, meaning the whole catalogue.
		String lines = platform.commandCatalogue(only == null || only.isEmpty() ? null : only);
		return lines == null ? "" : lines;
	}

	/**
	 * Opens the watch and reports whether the live console is available at all.
	 */
	private static String console(String normalized, ConsoleWindow console) {
		if (console == null || !console.isAvailable()) {
			return "live=off";
		}
		// open is reached only when the window reports itself available, so "live=on" means the
		// watch was actually opened.
		console.open(seconds(normalized));
		return "live=on";
	}

	private static int seconds(String normalized) {
		int space = normalized.indexOf(' ');
		if (space < 0) {
			return DEFAULT_CONSOLE_SECONDS;
		}
		try {
			// "mcsync:console 30" gives 30. Zero and negative numbers pass through unchanged.
			// Text, or numbers outside the int range, fall back to 60.
			return Integer.parseInt(normalized.substring(space + 1).trim());
		} catch (NumberFormatException ignored) {
			return DEFAULT_CONSOLE_SECONDS;
		}
	}

	/**
	 * Keeps only the {@code cmd=} lines the policy could allow and formats them within
	 * the answer budget.
	 *
	 * Without a policy nothing is returned.
	 */
	static String allowedOnly(String answer, CommandPolicy policy) {
		if (answer == null || answer.isEmpty()) {
			return "";
		}
		if (policy == null) {
			return "";
		}
		List<String> kept = new ArrayList<String>();
		// \R matches \n, \r\n and the other line breaks, so platform answers with Windows line
		// ends still split into single lines.
		for (String line : answer.split("\\R")) {
			if (!line.startsWith(CommandCatalogue.COMMAND_KEY)) {
				continue;
			}
			// Only the text after the key is kept and checked. Lines without the key are dropped.
			String usage = line.substring(CommandCatalogue.COMMAND_KEY.length());
			if (policy.couldAllow(usage)) {
				kept.add(usage);
			}
		}
		return CommandCatalogue.format(kept, CommandCatalogue.MAX_COMMANDS);
	}

	/** The gate as it stands — display only. */
	static String commands(CommandPolicy policy) {
		if (policy == null) {
			return "";
		}
		// The answer is one mode= line followed by one allow= line per pattern, in the order the
		// policy returns them.
		StringBuilder answer = new StringBuilder("mode=").append(policy.getMode());
		for (CommandPattern pattern : policy.allowedPatterns()) {
			answer.append('\n').append("allow=").append(pattern);
		}
		return answer.toString();
	}

	/**
	 * The whitelisted names as {@code players=a,b,...}, or nothing at all when the
	 * platform reports no list. Blank names are skipped.
	 */
	private static String whitelist(PlatformAdapter platform) {
		List<String> players = platform.whitelistedPlayers();
		if (players == null) {
			return "";
		}
		StringBuilder answer = new StringBuilder(PLAYERS_KEY);
		boolean first = true;
		for (String player : players) {
			// If every name is blank the answer is "players=" with nothing after it. That differs
			// from "", which means the platform reports no list.
			if (player == null || player.trim().isEmpty()) {
				continue;
			}
			if (!first) {
				answer.append(',');
			}
			answer.append(player.trim());
			first = false;
		}
		return answer.toString();
	}

	/**
	 * Strips any leading {@code /} and any surrounding whitespace the player typed and
	 * lowercases the rest.
	 */
	private static String normalize(String command) {
		if (command == null) {
			return "";
		}
		String trimmed = command.trim();
		// Slashes and whitespace are stripped in turn, so "/ /tp" becomes "tp".
		while (trimmed.startsWith("/")) {
			trimmed = trimmed.substring(1).trim();
		}
		return trimmed.toLowerCase(Locale.ROOT);
	}
}
