package eu.mc.sync.logic.services.flowcommand;

import java.util.List;

/**
 * Where the list of flow command names is fetched.
 */
public interface FlowCommandTransport {

    /**
     * Asks the backend which flow command names it has set up.
     */
    List<String> fetchNames();
}
