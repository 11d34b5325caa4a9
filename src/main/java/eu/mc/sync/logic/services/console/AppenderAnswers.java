package eu.mc.sync.logic.services.console;

/**
 * The answers {@link ConsoleTap}'s appender gives to the parts of Log4j's interface it does not interpret. Log4j types
 * are looked up by name, as in the tap.
 */
final class AppenderAnswers {

	private AppenderAnswers() {
	}

	/** Log4j's {@code LifeCycle.State.STARTED}, or null when it cannot be found. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object startedState() {
		try {
			Class state = Class.forName("org.apache.logging.log4j.core.LifeCycle$State");
			return Enum.valueOf(state, "STARTED");
		} catch (Throwable notFound) {
			return null;
		}
	}

	/** The empty value of a return type: false, 0 or null. */
	static Object emptyAnswer(Class<?> returnType) {
		if (returnType == boolean.class) {
			return Boolean.FALSE;
		}
		if (returnType == char.class) {
			return '\0';
		}
		if (returnType == byte.class) {
			return (byte) 0;
		}
		if (returnType == short.class) {
			return (short) 0;
		}
		if (returnType == int.class) {
			return 0;
		}
		if (returnType == long.class) {
			return 0L;
		}
		if (returnType == float.class) {
			return 0F;
		}
		if (returnType == double.class) {
			return 0D;
		}
		return null;
	}
}
