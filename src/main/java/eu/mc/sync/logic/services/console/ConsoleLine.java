package eu.mc.sync.logic.services.console;

/**
 * One line of the console, as it is uploaded.
 */
public final class ConsoleLine {

	private final long timeMillis;
	private final String level;
	private final String text;

	public ConsoleLine(long timeMillis, String level, String text) {
		this.timeMillis = timeMillis;
		this.level = level;
		this.text = text;
	}
}
