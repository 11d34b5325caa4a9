package eu.mc.sync.logic.services.console;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The live console: a tap collects log lines, a periodic job uploads them — but only
 * while the watch is open.
 */
public final class LiveConsoleService implements ConsoleWindow {

	/** Delay between two upload turns. */
	static final int TICK_SECONDS = 2;

	/**
	 * Turns skipped after a failed upload: about ten seconds of nothing.
	 */
	static final int TICKS_AFTER_FAILURE = 5;

	private final PlatformAdapter platform;
	private final ConsoleBuffer buffer = new ConsoleBuffer();
	private final ConsoleTap tap = new ConsoleTap(buffer);
	private final ConsoleWatch watch = new ConsoleWatch();
	private final Upload upload;

	private ScheduledExecutorService ticker;
	/** Whether the tap is running at all; separate from whether the watch is open. */
	private volatile boolean enabled;
	/**
	 * wasOpen and skipTicks are only touched in tick, which runs on the single ticker thread.
	 */
	private boolean wasOpen;
	private int skipTicks;

	public LiveConsoleService(PlatformAdapter platform, Upload upload) {
		this.platform = platform;
		this.upload = upload;
	}

	/**
	 * Installs the tap and starts the ticker. If the configuration switches the console
	 * off or the tap cannot be attached, nothing runs.
	 */
	public void start() {
		if (!platform.isLiveConsoleEnabled()) {
			platform.logDebug("Live console switched off by configuration.");
			return;
		}
		if (!tap.attach()) {
			platform.logInfo("MC-Sync: the live console is not available on this build — "
					+ "the server's logging framework could not be reached.");
			return;
		}
		enabled = true;
		// A single thread with a fixed delay means turns never overlap. The next turn starts two
		// seconds after the previous one ends.
		ticker = Executors.newSingleThreadScheduledExecutor(new ConsoleThreadFactory());
		ticker.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				tick();
			}
		}, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Detaches the tap and stops the ticker immediately; lines not yet uploaded are lost.
	 */
	public void shutdown() {
		enabled = false;
		tap.detach();
		if (ticker != null) {
			ticker.shutdownNow();
			ticker = null;
		}
	}

	@Override
	public void open(int seconds) {
		if (!enabled) {
			return;
		}
		watch.open(seconds);
	}

	/** Whether the live console can run at all. */
	@Override
	public boolean isAvailable() {
		return enabled && tap.isAttached();
	}

	public int watchedForSeconds() {
		return watch.remainingSeconds();
	}

	/**
	 * One upload turn; package-private so it can be driven without the timer.
	 */
	void tick() {
		try {
			boolean open = watch.isOpen();
			// forgetDropped runs once per change from closed to open, not on every tick while
			// open.
			if (open && !wasOpen) {
				buffer.forgetDropped();
			}
			wasOpen = open;
			// wasOpen is updated before this return, so the next opening is still recognised.
			if (!open || !enabled) {
				return;
			}
			// After a failure, 5 turns of 2 seconds pass, about 10 seconds, before the next drain.
			// Meanwhile the tap keeps filling the buffer.
			if (skipTicks > 0) {
				skipTicks--;
				return;
			}
			ConsoleBuffer.Batch batch = buffer.drain();
			if (batch.isEmpty()) {
				return;
			}
			// The drained batch is not put back, so its lines are gone after a failed send.
			if (!upload.send(batch)) {
				skipTicks = TICKS_AFTER_FAILURE;
			}
		} catch (RuntimeException e) {
			// One lost turn is cheaper than a dead ticker
			platform.logDebug("Live console turn failed: " + e.getMessage());
		}
	}

	private static final class ConsoleThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable runnable) {
			// The name must equal UPLOAD_THREAD so the tap ignores log output from this thread.
			Thread thread = new Thread(runnable, ConsoleTap.UPLOAD_THREAD);
			// A daemon thread does not keep the JVM alive at server stop.
			thread.setDaemon(true);
			return thread;
		}
	}

	/** Uploads a batch; returns whether it was sent. */
	public interface Upload {

		boolean send(ConsoleBuffer.Batch batch);
	}
}
