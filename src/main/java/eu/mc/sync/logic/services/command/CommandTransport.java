package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

/**
 * Where the pending commands come from and where their results go.
 */
public interface CommandTransport {

	/**
	 * The commands the backend has pending for this server.
	 */
	List<ServerCommandTO> fetchPending();

	/**
	 * Hands the result of a command back to the backend.
	 */
	boolean report(String id, CommandResultTO result);
}
