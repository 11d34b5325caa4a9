package eu.mc.sync.logic.model.rest;

import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.StrictText;

import java.time.LocalDateTime;

/**
 * <h1>One event on the message stream</h1>
 *
 * <p>Every field is a wrapper type, so a missing field deserialises to
 * {@code null}.</p>
 *
 * <ul>
 *   <li>{@code "hello"}  &mdash; carries the {@link #getProtocol() protocol}
 *       version, the {@link #getHeartbeatSeconds() keep-alive interval} and a
 *       {@link #getSeq() sequence number}.</li>
 *   <li>{@code "heartbeat"} &mdash; a keep-alive.</li>
 *   <li>{@code "message"}  &mdash; a Discord message.</li>
 *   <li>{@code "command"}  &mdash; a Minecraft command to run.</li>
 *   <li>{@code "http"}  &mdash; an outgoing HTTP request to make.</li>
 *   <li>{@code "flow_commands"}  &mdash; flow command data.</li>
 * </ul>
 */
public final class StreamEventTO {

    /** Handshake event. */
    public static final String TYPE_HELLO = "hello";

    /** A Discord message. */
    public static final String TYPE_MESSAGE = "message";

    /** Keep-alive event. */
    public static final String TYPE_HEARTBEAT = "heartbeat";

    /** A Minecraft command to run. */
    public static final String TYPE_COMMAND = "command";

    /** A request to make one outgoing HTTP call. */
    public static final String TYPE_HTTP = "http";

    /** Flow command data. */
    public static final String TYPE_FLOW_COMMANDS = "flow_commands";

    /** Sequence number of the event. */
    private Long seq;

    /** Kind of event; see the {@code TYPE_*} constants. */
    private String type;

    /** Plain-text message content (only for {@link #TYPE_MESSAGE}). */
    @JsonAdapter(StrictText.class)
    private String message;

    /** Timestamp the event was created (only for {@link #TYPE_MESSAGE}). */
    private LocalDateTime created;

    /** Protocol version (only for {@link #TYPE_HELLO}). */
    private Integer protocol;

    /** Seconds between server-side heartbeats (only for {@link #TYPE_HELLO}). */
    private Integer heartbeatSeconds;

    /** Backend-side command id (only for {@link #TYPE_COMMAND}). */
    private String commandId;

    /** Command to be executed (only for {@link #TYPE_COMMAND}). */
    @JsonAdapter(StrictText.class)
    private String command;

    /** Name of whoever triggered it, or {@code null} (only for {@link #TYPE_COMMAND}). */
    private String issuedBy;

    /** Backend-side request id (only for {@link #TYPE_HTTP}). */
    private String httpId;

    /** HTTP method, e.g. {@code POST} (only for {@link #TYPE_HTTP}). */
    @JsonAdapter(StrictText.class)
    private String httpMethod;

    /** Target URL (only for {@link #TYPE_HTTP}). */
    @JsonAdapter(StrictText.class)
    private String httpUrl;

    /** Request body (only for {@link #TYPE_HTTP}); may be {@code null}. */
    @JsonAdapter(StrictText.class)
    private String httpBody;

    /** No-arg constructor so Gson can populate the fields by reflection. */
    public StreamEventTO() {
    }

    /**
     * Builds an event in code.
     *
     * @param seq              sequence number
     * @param type             event type
     * @param message          message text for {@code TYPE_MESSAGE} events, otherwise {@code null}
     * @param created          creation time for {@code TYPE_MESSAGE} events, otherwise {@code null}
     * @param protocol         protocol version for {@code TYPE_HELLO} events, otherwise {@code null}
     * @param heartbeatSeconds keep-alive interval for {@code TYPE_HELLO} events, otherwise {@code null}
     */
    public StreamEventTO(final Long seq,
                         final String type,
                         final String message,
                         final LocalDateTime created,
                         final Integer protocol,
                         final Integer heartbeatSeconds) {
        // Command and HTTP fields stay null here, so an event built by this constructor never
        // passes isCommand() or isHttp().
        this.seq = seq;
        this.type = type;
        this.message = message;
        this.created = created;
        this.protocol = protocol;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    /** @return the backend sequence number, or {@code null} if absent */
    public Long getSeq() {
        return this.seq;
    }

    /** @return the event type, or {@code null} if absent */
    public String getType() {
        return this.type;
    }

    /** @return the message content, or {@code null} if absent */
    public String getMessage() {
        return this.message;
    }

    /** @return the creation time, or {@code null} if absent */
    public LocalDateTime getCreated() {
        return this.created;
    }

    /** @return the protocol version, or {@code null} if absent */
    public Integer getProtocol() {
        return this.protocol;
    }

    /** @return the server's heartbeat interval in seconds, or {@code null} if absent */
    public Integer getHeartbeatSeconds() {
        return this.heartbeatSeconds;
    }

    /** @return the backend-side command id, or {@code null} if absent */
    public String getCommandId() {
        return this.commandId;
    }

    /** @return the command to execute, or {@code null} if absent */
    public String getCommand() {
        return this.command;
    }

    /** @return the name of whoever triggered it, or {@code null} */
    public String getIssuedBy() {
        return this.issuedBy;
    }

    /**
     * @return {@code true} if this is a {@code TYPE_MESSAGE} event with a
     *         message present; {@code false} otherwise
     */
    public boolean isMessage() {
        // A message-type event without text is not treated as a message. The type check is
        // case-sensitive, so "Message" fails.
        return TYPE_MESSAGE.equals(this.type) && this.message != null;
    }

    /** @return {@code true} if this is the connection handshake */
    public boolean isHello() {
        // Checks the type only. protocol, heartbeatSeconds and seq may still be null, so callers
        // must check them.
        return TYPE_HELLO.equals(this.type);
    }

    /**
     * @return {@code true} if this is a complete command event; {@code false}
     *         when it lacks the command id or the command
     */
    public boolean isCommand() {
        // A command event missing its id or its command text is rejected. issuedBy is not
        // required.
        return TYPE_COMMAND.equals(this.type) && this.commandId != null && this.command != null;
    }

    /**
     * @return {@code true} for a complete HTTP request event (id, method and
     *         URL all present); {@code false} otherwise
     */
    public boolean isHttp() {
        // httpBody is not required and may be null when this returns true.
        return TYPE_HTTP.equals(this.type)
                && this.httpId != null && this.httpMethod != null && this.httpUrl != null;
    }

    /** @return {@code true} if this is a {@link #TYPE_FLOW_COMMANDS} event */
    public boolean isFlowCommands() {
        // Type check only. No field is required.
        return TYPE_FLOW_COMMANDS.equals(this.type);
    }

    /**
     * Converts this event's message fields into a {@link DiscordMessageTO}.
     *
     * @return a message record built from {@link #getMessage()} and
     *         {@link #getCreated()}
     */
    public DiscordMessageTO toDiscordMessage() {
        // Does no checking. Use it after isMessage(), otherwise the message may be null.
        return new DiscordMessageTO(this.message, this.created);
    }

    /**
     * Converts this event's command fields into a {@link ServerCommandTO}.
     *
     * @return a command record built from the command fields
     */
    public ServerCommandTO toServerCommand() {
        // issuedBy may be null in the result. Use this after isCommand().
        return new ServerCommandTO(this.commandId, this.command, this.issuedBy);
    }

    /** @return the HTTP request carried by a {@link #TYPE_HTTP} event */
    public HttpRequestTO toHttpRequest() {
        // Use it after isHttp(), otherwise id, method or URL may be null.
        return new HttpRequestTO(this.httpId, this.httpMethod, this.httpUrl, this.httpBody);
    }

    @Override
    public String toString() {
        // Only type and seq are printed. Message, command and HTTP content never appear here.
        return "StreamEventTO[type=" + this.type + ", seq=" + this.seq + "]";
    }
}
