package eu.mc.sync.logic.services.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The console lines waiting for the next upload. Keeps the newest lines up to a bound and counts the ones it had to
 * drop. Thread-safe.
 */
public final class ConsoleBuffer {

	/** How many lines are kept at most. */
	static final int MAX_LINES = 500;

	private final ArrayDeque<ConsoleLine> lines = new ArrayDeque<ConsoleLine>();
	private int dropped;

	/** Adds a line, dropping the oldest one when the buffer is full. */
	public synchronized void add(ConsoleLine line) {
		if (lines.size() >= MAX_LINES) {
			lines.removeFirst();
			dropped++;
		}
		lines.addLast(line);
	}

	/** Takes every line and the count of dropped ones, and empties the buffer. */
	public synchronized Batch drain() {
		Batch batch = new Batch(new ArrayList<ConsoleLine>(lines), dropped);
		lines.clear();
		dropped = 0;
		return batch;
	}

	/** Forgets the lines dropped so far, for a watch that starts now. */
	public synchronized void forgetDropped() {
		dropped = 0;
	}

	/** The lines of one upload and the number of lines dropped before them. */
	public static final class Batch {

		private final List<ConsoleLine> lines;
		private final int dropped;

		Batch(List<ConsoleLine> lines, int dropped) {
			this.lines = lines;
			this.dropped = dropped;
		}

		/** Whether there is no line to upload. */
		public boolean isEmpty() {
			return lines.isEmpty();
		}
	}
}
