package eu.mc.sync.logic.services.console;

/**
 * Whether somebody is watching the console: open for a number of seconds, then closed by itself.
 */
final class ConsoleWatch {

	private volatile long openUntilMillis;

	/** Opens the watch for the given number of seconds from now. */
	void open(int seconds) {
		openUntilMillis = System.currentTimeMillis() + seconds * 1000L;
	}

	boolean isOpen() {
		return System.currentTimeMillis() < openUntilMillis;
	}

	/** The whole seconds left until the watch closes, 0 when it is closed. */
	int remainingSeconds() {
		long left = openUntilMillis - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) ((left + 999) / 1000);
	}
}
