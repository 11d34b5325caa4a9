package eu.mc.sync.logic.services.console;

/**
 * The live console as the inquiries see it: opened for a while, if it is there at all.
 */
public interface ConsoleWindow {

	/** Opens the console to the dashboard for the given number of seconds. */
	void open(int seconds);

	/** Whether the live console can run at all. */
	boolean isAvailable();
}
