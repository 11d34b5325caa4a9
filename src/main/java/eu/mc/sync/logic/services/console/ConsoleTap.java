package eu.mc.sync.logic.services.console;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hangs a log listener on the server's logging framework and feeds its messages into
 * the buffer.
 *
 * The listener is a runtime proxy for Log4j 2's {@code Appender}; all Log4j types are
 * looked up by name via reflection.
 *
 * Only {@code append} is interpreted. Everything else the framework asks of its appender is
 * answered as if from a started, healthy appender.
 */
public final class ConsoleTap {

	/** The name the listener reports for itself. */
	static final String APPENDER_NAME = "mc-sync-live-console";

	/** Name of the thread that uploads the console; its own log output is not captured. */
	static final String UPLOAD_THREAD = "mc-sync-console";

	private final ConsoleBuffer buffer;

	/** Per-thread flag that keeps the listener from capturing its own re-entry. */
	private final ThreadLocal<Boolean> inside = new ThreadLocal<Boolean>();

	/**
	 * Both fields are volatile so isAttached can read them without taking the lock.
	 */
	private volatile Object appender;
	private volatile Object rootLogger;

	public ConsoleTap(ConsoleBuffer buffer) {
		this.buffer = buffer;
	}

	public boolean isAttached() {
		return appender != null;
	}

	/**
	 * Hooks the listener into the root logger. Returns whether the listener is attached;
	 * false when the root logger is not a Log4j 2 core logger or anything fails.
	 */
	public synchronized boolean attach() {
		if (appender != null) {
			return true;
		}
		try {
			Class<?> coreLogger = Class.forName("org.apache.logging.log4j.core.Logger");
			Object root = Class.forName("org.apache.logging.log4j.LogManager")
					.getMethod("getRootLogger").invoke(null);
			if (!coreLogger.isInstance(root)) {
				// Not a Log4j 2 core logger: no appender can be added.
				return false;
			}
			Class<?> appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
			// The proxy is defined in the Appender's own class loader so the interface resolves
			// the same way the logging framework sees it.
			Object proxy = Proxy.newProxyInstance(appenderType.getClassLoader(),
					new Class<?>[]{appenderType},
					new AppenderHandler());
			// The fields are set only after addAppender succeeds. If it throws, the tap stays
			// detached and attach can be tried again.
			coreLogger.getMethod("addAppender", appenderType).invoke(root, proxy);
			rootLogger = root;
			appender = proxy;
			return true;
		} catch (Throwable noLoggingFramework) {
			return false;
		}
	}

	/**
	 * Removes the listener from the root logger again, if it was attached. Failures are
	 * ignored.
	 */
	public synchronized void detach() {
		Object attached = appender;
		Object root = rootLogger;
		// The fields are cleared before removal, so even a failed removal leaves the tap detached,
		// and a later attach adds a fresh listener.
		appender = null;
		rootLogger = null;
		if (attached == null || root == null) {
			return;
		}
		try {
			root.getClass().getMethod("removeAppender",
					Class.forName("org.apache.logging.log4j.core.Appender")).invoke(root, attached);
		} catch (Throwable ignored) {
			// Best effort: the listener is forgotten either way.
		}
	}

	/**
	 * Answers the appender interface on behalf of the proxy.
	 */
	private final class AppenderHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("append".equals(name) && args != null && args.length == 1) {
				capture(args[0]);
				return null;
			}
			if ("getName".equals(name)) {
				return APPENDER_NAME;
			}
			if ("isStarted".equals(name)) {
				return Boolean.TRUE;
			}
			if ("isStopped".equals(name)) {
				return Boolean.FALSE;
			}
			if ("ignoreExceptions".equals(name)) {
				// Exceptions from append are meant to stay with the framework. capture also
				// swallows its own.
				return Boolean.TRUE;
			}
			if ("getState".equals(name)) {
				return AppenderAnswers.startedState();
			}
			if ("equals".equals(name) && args != null && args.length == 1) {
				// Object methods arrive here too. Identity semantics make the proxy equal only to
				// itself.
				return proxy == args[0];
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			if ("toString".equals(name)) {
				return APPENDER_NAME;
			}
			// The rest of the appender interface gets an empty answer.
			return AppenderAnswers.emptyAnswer(method.getReturnType());
		}
	}

	private void capture(Object event) {
		// The flag stops recursion: anything logged on this thread while an event is being read
		// comes back into append and is ignored.
		if (event == null || Boolean.TRUE.equals(inside.get())) {
			return;
		}
		// Log output from the upload thread never goes into the feed.
		if (UPLOAD_THREAD.equals(Thread.currentThread().getName())) {
			return;
		}
		inside.set(Boolean.TRUE);
		try {
			if (!ConsoleEvent.belongsOnTheConsole(ConsoleEvent.intLevel(event))) {
				return;
			}
			String text = ConsoleEvent.text(event);
			if (text == null || text.isEmpty()) {
				return;
			}
			buffer.add(new ConsoleLine(ConsoleEvent.timeMillis(event), ConsoleEvent.levelName(event), text));
		} catch (Throwable ignored) {
			// A message that cannot be read is dropped.
		} finally {
			// remove, not set(false), so that no value lingers on pooled threads.
			inside.remove();
		}
	}
}
