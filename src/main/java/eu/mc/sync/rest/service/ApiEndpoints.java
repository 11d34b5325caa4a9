package eu.mc.sync.rest.service;

/**
 * The api's addresses, the one place they are written out.
 */
public final class ApiEndpoints {

    /**
     * The base of every call, already carrying the version in the path. The system property {@code mcsync.api.url}
     * points it elsewhere, e.g. at a stand-in API.
     */
    public static final String BASE_URL = System.getProperty("mcsync.api.url", "https://api.chat-relay.example/v1");

    /** Polled for inbound messages. */
    public static final String MESSAGE = BASE_URL + "/message";

    /**
     * Every address is built once, when this class is first loaded, so mcsync.api.url must be set
     * before then; a later change to the property does not reach these constants.
     */
    public static final String MESSAGES = BASE_URL + "/messages";

    public static final String STREAM = BASE_URL + "/stream";

    /** Polled for panel commands, and answered once they have run. */
    public static final String COMMANDS = BASE_URL + "/commands";

    public static final String CONSOLE = BASE_URL + "/console";

    /** Receives the list of commands the server offers. */
    public static final String COMMAND_CATALOGUE = BASE_URL + "/commands/catalogue";

    /** Polled for flows' outgoing web calls, and answered once they have been made. */
    public static final String HTTP = BASE_URL + "/http";

    /** Fetched for the names of the flow commands. */
    public static final String FLOW_COMMANDS = BASE_URL + "/flow-commands";

    /** Asked for the newest build of the mod, which is then downloaded from the address it names. */
    public static final String UPDATE = BASE_URL + "/update";

    /**
     * Holds constants only and is never instantiated.
     */
    private ApiEndpoints() {
    }
}
