package eu.mc.sync.logic.services.console;

/**
 * Reads the parts of a Log4j {@code LogEvent} via reflection.
 *
 * The events travel as opaque {@code Object}s so that the module compiles without the
 * logging framework on the build path.
 */
final class ConsoleEvent {

	/** Log4j's numeric INFO level; lower values are more severe. */
	static final int INFO = 400;

	private static final char ESCAPE = '\u001B';
	private static final char SECTION = '\u00A7';

	private ConsoleEvent() {
	}

	static boolean belongsOnTheConsole(int intLevel) {
		// Log4j ranks FATAL 100 to TRACE 600, so this admits INFO, WARN, ERROR and FATAL and drops
		// DEBUG and TRACE.
		return intLevel <= INFO;
	}

	/**
	 * The numeric rank of the event. {@code INFO} stands in as the default whenever the
	 * level cannot be read.
	 */
	static int intLevel(Object event) {
		try {
			Object level = event.getClass().getMethod("getLevel").invoke(event);
			if (level == null) {
				return INFO;
			}
			Object value = level.getClass().getMethod("intLevel").invoke(level);
			// A level that cannot be read counts as INFO, so such lines are still shown rather
			// than lost.
			return value instanceof Integer ? (Integer) value : INFO;
		} catch (Throwable ignored) {
			return INFO;
		}
	}

	/**
	 * The level's name via {@code Level.toString()}; "INFO" when it cannot be read.
	 */
	static String levelName(Object event) {
		try {
			Object level = event.getClass().getMethod("getLevel").invoke(event);
			return level == null ? "INFO" : level.toString();
		} catch (Throwable ignored) {
			return "INFO";
		}
	}

	/** The event's own timestamp, or the current time when it cannot be read. */
	static long timeMillis(Object event) {
		try {
			Object millis = event.getClass().getMethod("getTimeMillis").invoke(event);
			return millis instanceof Long ? (Long) millis : System.currentTimeMillis();
		} catch (Throwable ignored) {
			return System.currentTimeMillis();
		}
	}

	/**
	 * The message as one clean line: formatted message, plus the carried exception as
	 * "Class: Message" without its stack trace.
	 */
	static String text(Object event) throws Exception {
		Object message = event.getClass().getMethod("getMessage").invoke(event);
		Object formatted = message == null ? null : message.getClass().getMethod("getFormattedMessage").invoke(message);
		StringBuilder line = new StringBuilder();
		if (formatted != null) {
			line.append(strip(formatted.toString()));
		}
		Object thrown = event.getClass().getMethod("getThrown").invoke(event);
		if (thrown instanceof Throwable) {
			Throwable error = (Throwable) thrown;
			if (line.length() > 0) {
				// The separator is added only when message text comes before the exception.
				line.append(" — ");
			}
			line.append(error.getClass().getName());
			if (error.getMessage() != null) {
				line.append(": ").append(strip(error.getMessage()));
			}
		}
		return line.toString().trim();
	}

	/**
	 * Cleans up a line for the feed: ANSI escape sequences, section-sign codes and carriage
	 * returns are removed; other brackets are left intact. Newlines become spaces, so the
	 * result stays a single line.
	 */
	static String strip(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		StringBuilder clean = new StringBuilder(text.length());
		for (int index = 0; index < text.length(); index++) {
			char current = text.charAt(index);
			if (current == ESCAPE && index + 1 < text.length() && text.charAt(index + 1) == '[') {
				// ESC[ … letter: skip the colour code up to and including its terminating letter
				index++;
				while (index + 1 < text.length() && !Character.isLetter(text.charAt(index + 1))) {
					index++;
				}
				index++;
				continue;
			}
			// The section sign and the one code character after it are removed, so "§aHello"
			// becomes "Hello". A section sign at the very end is kept.
			if (current == SECTION && index + 1 < text.length()) {
				index++;
				continue;
			}
			if (current == '\r') {
				continue;
			}
			// Newlines become spaces so that one event stays one feed line.
			clean.append(current == '\n' ? ' ' : current);
		}
		return clean.toString().trim();
	}
}
