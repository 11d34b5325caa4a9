package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the message stream of the api open and hands on what it delivers.
 *
 * One daemon thread holds GET /stream open and reads one event per line: the hello marks the
 * stream connected, messages go to the dispatcher, commands and outgoing requests to their
 * services, and a flow command notice to its callback. Unreadable, incomplete and unknown
 * events are skipped. When the stream drops or stays silent for a few heartbeats, or when the
 * api has no stream, it is opened again after a growing pause. A refused token ends the thread.
 */
public class StreamService {

    /** The heartbeat interval assumed until a hello names one. */
    static final int DEFAULT_HEARTBEAT_SECONDS = 15;
    /** Heartbeats that may go missing before the stream counts as dead. */
    static final int MISSED_HEARTBEATS = 3;
    /**
     * Longest single wait for data. A blocked read cannot be cut short from another thread
     * (closing the connection waits for the read to return), so the thread reads in slices of
     * this length and looks for a stop and for silence between them.
     */
    static final int READ_SLICE_MS = 2_000;
    /** First pause before opening the stream again. */
    static final long INITIAL_RETRY_MS = 1_000L;
    /** Longest pause before opening the stream again. */
    static final long MAX_RETRY_MS = TimeUnit.MINUTES.toMillis(3);

    static final String THREAD_NAME = "mc-sync-stream";

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final RemoteCommandService commands;
    private final RemoteHttpService http;
    private final Runnable onFlowCommands;

    private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
    private final AtomicLong connects = new AtomicLong();
    private volatile boolean running;
    private volatile boolean connected;
    private volatile int heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;
    private volatile Thread thread;

    /**
     * @param platform       logging and the api token
     * @param gson           reads the events
     * @param connections    opens the connection to the api
     * @param responseReader drains error answers
     * @param dispatcher     shows the Discord messages in game
     * @param commands       runs the commands the stream delivers
     * @param http           makes the outgoing requests the stream delivers
     * @param onFlowCommands called when the stream says the flow commands changed
     */
    public StreamService(PlatformAdapter platform,
                         Gson gson,
                         HttpConnectionService connections,
                         HttpResponseReader responseReader,
                         DiscordMessageDispatcher dispatcher,
                         RemoteCommandService commands,
                         RemoteHttpService http,
                         Runnable onFlowCommands) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.commands = commands;
        this.http = http;
        this.onFlowCommands = onFlowCommands;
    }

    /**
     * Starts the daemon thread that keeps the stream open.
     */
    public void start() {
        running = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                keepStreamOpen();
            }
        }, THREAD_NAME);
        reader.setDaemon(true);
        thread = reader;
        reader.start();
    }

    /**
     * Stops the stream without waiting for it: from now on nothing it delivers is handed on, and
     * the thread lets go of the connection within {@link #READ_SLICE_MS}.
     */
    public void stop() {
        running = false;
        connected = false;
        Thread reader = thread;
        if (reader != null) {
            reader.interrupt();
        }
    }

    /**
     * @return whether the stream is open and the api has greeted it
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return how many times the stream has been connected (greeted by the api) since start
     */
    public long connectCount() {
        return connects.get();
    }

    private void keepStreamOpen() {
        while (mayConnect()) {
            readStream();
            connected = false;
            if (mayConnect()) {
                pause(backoff.nextDelayMillis());
            }
        }
    }

    private boolean mayConnect() {
        return running && !ApiErrorState.hasAuthenticationFailed();
    }

    /**
     * Opens the stream once and reads it until it ends.
     */
    private void readStream() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.STREAM).toURL();
            connection = connections.createGetConnection(url);
            connection.setReadTimeout(READ_SLICE_MS);
            platform.logDebug("Opening the message stream at " + url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            if (responseCode >= 200 && responseCode < 300) {
                readEvents(connection.getInputStream());
                return;
            }
            String body = responseReader.drainError(connection);
            if (responseCode == 401) {
                ApiErrorState.markAuthenticationFailed();
                platform.logSevere("Please set the token in the server config and restart the server.");
            } else if (responseCode == 404) {
                platform.logDebug("The API offers no message stream; asking again later.");
            } else {
                platform.logDebug("The message stream was refused: " + responseCode + " " + body);
            }
        } catch (Exception e) {
            platform.logDebug("The message stream was interrupted: " + e.getMessage());
        } finally {
            connected = false;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream line by line until it ends, stays silent too long or the service stops.
     */
    private void readEvents(InputStream body) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long lastHeard = System.nanoTime();
        while (running) {
            int read;
            try {
                read = body.read(buffer);
            } catch (SocketTimeoutException e) {
                if (System.nanoTime() - lastHeard > silenceLimitNanos()) {
                    platform.logDebug("The message stream went silent; opening it again.");
                    return;
                }
                continue;
            }
            if (read < 0) {
                platform.logDebug("The API closed the message stream.");
                return;
            }
            lastHeard = System.nanoTime();
            for (int i = 0; i < read; i++) {
                if (buffer[i] == '\n') {
                    handleLine(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(buffer[i]);
                }
            }
        }
    }

    private long silenceLimitNanos() {
        return TimeUnit.SECONDS.toNanos((long) heartbeatSeconds * MISSED_HEARTBEATS);
    }

    private void handleLine(String line) {
        if (!running || line.trim().isEmpty()) {
            return;
        }
        StreamEventTO event;
        try {
            event = gson.fromJson(line, StreamEventTO.class);
        } catch (RuntimeException e) {
            platform.logDebug("Skipped an unreadable line of the message stream: " + e.getMessage());
            return;
        }
        if (event == null) {
            return;
        }
        try {
            handle(event);
        } catch (RuntimeException e) {
            platform.logSevere("Could not handle " + event + " from the message stream: " + e.getMessage());
        }
    }

    private void handle(StreamEventTO event) {
        if (event.isHello()) {
            Integer heartbeat = event.getHeartbeatSeconds();
            if (heartbeat != null && heartbeat > 0) {
                heartbeatSeconds = heartbeat;
            }
            connects.incrementAndGet();
            connected = true;
            backoff.reset();
            platform.logDebug("The message stream is connected.");
        } else if (event.isMessage()) {
            dispatcher.dispatch(event.toDiscordMessage());
        } else if (event.isCommand()) {
            commands.submit(event.toServerCommand());
        } else if (event.isHttp()) {
            http.submit(event.toHttpRequest());
        } else if (event.isFlowCommands()) {
            onFlowCommands.run();
        }
        // A heartbeat has done its work by arriving; anything else is skipped.
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // stop() wakes the thread; the loop sees that it is no longer running.
        }
    }
}
