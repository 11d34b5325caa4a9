package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes commands delivered by the bots and reports the outcome back through the
 * {@link CommandTransport}.
 *
 * What actually runs is decided by the {@link PlatformAdapter}, which also knows
 * whether running is possible at all ({@code CommandOutcome.unsupported()}).
 *
 * <ul>
 *   <li><b>Inquiries first:</b> {@code mcsync:*} inquiries are answered by
 *       {@link InternalQuery} and never reach the server's command dispatcher.</li>
 *   <li><b>Honour the allow-list:</b> a command the policy does not permit is rejected
 *       before it reaches the server.</li>
 *   <li><b>Execution isolated:</b> execution runs on a private single-thread worker.</li>
 *   <li><b>Idempotent by ID:</b> a command whose id was already seen is not executed a
 *       second time.</li>
 * </ul>
 */
public class RemoteCommandService {

	/** Graceful shutdown timeout. */
	static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

	private final PlatformAdapter platform;
	private final CommandTransport transport;
	private final CommandPolicy policy;
	private final ConsoleWindow console;

	/** Own single-thread worker. */
	private final Worker worker = new Worker("mc-sync-commands");

	/** Idempotency: IDs of the commands already handled in this run. */
	private final RecentIds executed = new RecentIds();

	/** Results the backend did not take, reported again when their command comes back. Worker thread only. */
	private final Map<String, CommandResultTO> unreported = new HashMap<String, CommandResultTO>();

	public RemoteCommandService(PlatformAdapter platform, CommandTransport transport,
	                            ConsoleWindow console) {
		// The policy is built once here from the platform's mode and allowed commands and is kept
		// for the life of this service.
		this(platform, transport, console,
				new CommandPolicy(platform.getCommandMode(), platform.getAllowedCommands()));
	}

	/** Takes the policy directly instead of building it from the platform. */
	RemoteCommandService(PlatformAdapter platform, CommandTransport transport, ConsoleWindow console,
			CommandPolicy policy) {
		this.platform = platform;
		this.transport = transport;
		this.console = console;
		this.policy = policy;
	}

	/**
	 * Hands a delivered command to the worker. Ignores null and anything incomplete.
	 *
	 * If the worker no longer accepts tasks (shutdown), the command is dropped with a
	 * debug message.
	 */
	public void submit(final ServerCommandTO command) {
		// Incomplete commands are dropped without any report back.
		if (command == null || !command.isComplete()) {
			return;
		}
		// submit returns false once the worker accepts no more tasks. The command is then lost,
		// not queued.
		if (!worker.submit(new Runnable() {
			@Override
			public void run() {
				execute(command);
			}
		})) {
			platform.logDebug("Command no longer accepted: this server is shutting down.");
		}
	}

	/**
	 * Fetches the pending commands from the transport and executes them, as a task on
	 * the same single-thread worker, so fetching and executing stay sequential.
	 */
	public void drainPending() {
		if (!worker.submit(new Runnable() {
			@Override
			public void run() {
				fetchAndExecute();
			}
		})) {
			platform.logDebug("Command collection no longer accepted: this server is shutting down.");
		}
	}

	/** Shuts the worker down, waiting at most {@link #SHUTDOWN_TIMEOUT_SECONDS}. */
	public void shutdown() {
		worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
	}

	private void fetchAndExecute() {
		// A null list means nothing to do. Incomplete entries in it are skipped without a report.
		List<ServerCommandTO> pending = transport.fetchPending();
		if (pending == null) {
			return;
		}
		for (ServerCommandTO command : pending) {
			if (command != null && command.isComplete()) {
				execute(command);
			}
		}
	}

	/**
	 * Executes one command and reports the outcome. Package-private so it can be called
	 * without going through the worker.
	 */
	void execute(ServerCommandTO command) {
		// Idempotency: a command already handled is not run again; a result the backend did not take is sent again.
		if (!executed.isNew(command.getId())) {
			// A stored result is removed before it is resent. If that report fails too, report()
			// stores it again for the next delivery.
			CommandResultTO unreportedResult = unreported.remove(command.getId());
			if (unreportedResult != null) {
				report(command.getId(), unreportedResult);
				return;
			}
			platform.logDebug("Command " + command.getId() + " was already here; not running it twice.");
			return;
		}

		// Inquiries are answered here and never reach the dispatcher or the allow-list check.
		if (InternalQuery.is(command.getCommand())) {
			// Inquiries are reported as ok even when their answer is empty.
			report(command.getId(),
					CommandResultTO.ok(InternalQuery.answer(command.getCommand(), platform, console, policy)));
			return;
		}

		// This check comes after the inquiry check, so inquiries are never subject to the
		// allow-list.
		if (!policy.allows(command.getCommand())) {
			platform.logInfo("Command from Discord rejected (" + policy.getMode() + "): " + command.getCommand());
			report(command.getId(), CommandResultTO.forbidden(policy.rejectionReason(command.getCommand())));
			return;
		}

		/*
		 * Logged only after the duplicate and policy checks, so rejected or repeated
		 * commands leave no execution entry.
		 */
		platform.logInfo("Command from Discord" + issuedBy(command) + ": " + command.getCommand());

		CommandOutcome outcome = executeSafely(command.getCommand());
		// Unsupported is checked first, because an unsupported outcome must not be reported as a
		// failure.
		if (!outcome.isSupported()) {
			report(command.getId(),
					CommandResultTO.unsupported("This build of MC-Sync cannot run commands on this platform."));
			return;
		}
		if (outcome.isSuccess()) {
			report(command.getId(), CommandResultTO.ok(outcome.getOutput()));
		} else {
			report(command.getId(), CommandResultTO.failed(outcome.getOutput()));
		}
	}

	/** Hands the result on; one the backend does not take is kept for the command's next delivery. */
	private void report(String id, CommandResultTO result) {
		if (!transport.report(id, result)) {
			// The result waits here until the same id is delivered again. Nothing else removes it.
			unreported.put(id, result);
		}
	}

	/**
	 * Runs the command and turns an unexpected error into a failed outcome; a null
	 * outcome counts as unsupported.
	 */
	private CommandOutcome executeSafely(String command) {
		try {
			CommandOutcome outcome = platform.executeConsoleCommand(command);
			return outcome == null ? CommandOutcome.unsupported() : outcome;
		} catch (Throwable t) {
			String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
			platform.logSevere("Command from Discord failed: " + message);
			return CommandOutcome.failed(message);
		}
	}

	/** Optional attribution for the log line (only if a name was passed). */
	private String issuedBy(ServerCommandTO command) {
		String name = command.getIssuedBy();
		// A null or empty name adds nothing to the log line.
		return name == null || name.isEmpty() ? "" : " von " + name;
	}

}
