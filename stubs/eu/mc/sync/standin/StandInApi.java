/*
 * A stand-in for the Discord bot's API, for the tests and the example only; it is not shipped with the mod.
 * It serves the endpoints under /v1 on 127.0.0.1 with the bearer token check, keeps what the mod sends (as plain
 * JSON, parsed without the mod's own classes, as a remote server would) and hands out what its Discord side is given.
 */
package eu.mc.sync.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * A stand-in for the Discord bot's API on 127.0.0.1. Every state change happens under this object's monitor, and
 * wakes whoever waits on it (held requests and the {@code await*} methods).
 */
public final class StandInApi implements AutoCloseable {

    private final String token;
    private final HttpServer server;
    private final ExecutorService pool;

    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> commands = new ArrayList<>();
    private final List<JsonObject> httpRequests = new ArrayList<>();
    private final List<JsonObject> interactions = new ArrayList<>();
    private final Set<String> batchIds = new HashSet<>();
    private final List<String> receivedBatchIds = new ArrayList<>();
    private final Map<String, JsonObject> commandResults = new HashMap<>();
    private final Map<String, JsonObject> httpResults = new HashMap<>();
    private final List<JsonObject> consoleUploads = new ArrayList<>();
    private final List<JsonObject> cataloguePages = new ArrayList<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, Build> builds = new HashMap<>();
    private final List<Stream> streams = new ArrayList<>();
    private List<String> flowCommands = new ArrayList<>();
    private boolean streamEnabled = true;
    private boolean longPoll = true;
    private int pollAfterSeconds = 5;
    private int heartbeatSeconds = 15;
    private boolean closed;

    private StandInApi(final String token) throws IOException {
        this.token = token;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.pool = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "stand-in-api");
            thread.setDaemon(true);
            return thread;
        });
        this.server.setExecutor(this.pool);
        this.server.createContext("/v1", this::handle);
        this.server.start();
    }

    /**
     * Starts the stand-in on a free port of 127.0.0.1.
     *
     * @param token the bearer token the requests must carry
     * @return the running stand-in
     */
    public static StandInApi start(final String token) {
        try {
            return new StandInApi(token);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the base address, {@code http://127.0.0.1:<port>/v1} */
    public String baseUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/v1";
    }

    /** Closes the open streams, answers the held requests and stops the server. */
    @Override
    public void close() {
        synchronized (this) {
            this.closed = true;
            notifyAll();
        }
        dropStreams();
        this.server.stop(0);
        this.pool.shutdownNow();
    }

    // -- Discord side ---------------------------------------------------------------------------------------------

    /** Queues a Discord message (created now) for GET /message and pushes it on the open streams. */
    public void sendMessage(final String text) {
        final JsonObject message = object("message", text, "created", LocalDateTime.now().toString());
        changed(() -> this.messages.add(message));
        push("message", message);
    }

    /** Pushes a command on the open streams; queues it for GET /commands when no stream takes it. */
    public void sendCommand(final String id, final String command, final String issuedBy) {
        if (push("command", object("commandId", id, "command", command, "issuedBy", issuedBy)) == 0) {
            changed(() -> this.commands.add(object("id", id, "command", command, "issuedBy", issuedBy)));
        }
    }

    /** Pushes an outgoing HTTP request on the open streams; queues it for GET /http when no stream takes it. */
    public void sendHttpRequest(final String id, final String method, final String url, final String body) {
        if (push("http", object("httpId", id, "httpMethod", method, "httpUrl", url, "httpBody", body)) == 0) {
            changed(() -> this.httpRequests.add(object("id", id, "method", method, "url", url, "body", body)));
        }
    }

    /** Sets the names served on GET /flow-commands and tells the open streams. */
    public void setFlowCommands(final List<String> names) {
        changed(() -> this.flowCommands = new ArrayList<>(names));
        push("flow_commands", new JsonObject());
    }

    /**
     * Offers a build of the mod for a loader and Minecraft version on GET /update, named there with the SHA-256 of
     * {@code named}: the jar itself, unless a test wants a download that does not match.
     */
    public synchronized void offerBuild(final String loader, final String minecraft, final String version,
                                        final byte[] jar, final byte[] named) {
        try {
            this.builds.put(loader + "|" + minecraft, new Build(version, jar.clone(),
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(named))));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @param enabled false: GET /stream answers 404 (default true) */
    public synchronized void setStreamEnabled(final boolean enabled) {
        this.streamEnabled = enabled;
    }

    /** @param offered whether long polling is offered and requests are held (default true) */
    public synchronized void setLongPoll(final boolean offered) {
        this.longPoll = offered;
    }

    /** @param seconds the X-MCSync-Poll-After answer of GET /message (default 5) */
    public synchronized void setPollAfterSeconds(final int seconds) {
        this.pollAfterSeconds = seconds;
    }

    /** @param seconds the heartbeat interval of streams opened from now on (default 15) */
    public synchronized void setHeartbeatSeconds(final int seconds) {
        this.heartbeatSeconds = seconds;
    }

    /** The next {@code count} requests to {@code path} (e.g. {@code "/messages"}) answer {@code status}. */
    public synchronized void failNext(final String path, final int count, final int status) {
        this.failures.put(path, new int[] {count, status});
    }

    /** Closes every open stream. */
    public void dropStreams() {
        final List<Stream> open;
        synchronized (this) {
            open = new ArrayList<>(this.streams);
            this.streams.clear();
        }
        open.forEach(Stream::close);
    }

    // -- what the mod sent ----------------------------------------------------------------------------------------

    /** @return every interaction received, in order (a repeated batch only once) */
    public synchronized List<JsonObject> interactions() {
        return new ArrayList<>(this.interactions);
    }

    /** @return the first interaction of that interactionType, waiting up to the timeout; null if none came */
    public JsonObject awaitInteraction(final String type, final long timeoutMillis) {
        return await(() -> this.interactions.stream()
                .filter(i -> i.has("interactionType") && type.equals(i.get("interactionType").getAsString()))
                .findFirst().orElse(null), timeoutMillis);
    }

    /** @return the result reported for that command, waiting up to the timeout; null if none came */
    public JsonObject awaitCommandResult(final String id, final long timeoutMillis) {
        return await(() -> this.commandResults.get(id), timeoutMillis);
    }

    /** @return the result reported for that HTTP request, waiting up to the timeout; null if none came */
    public JsonObject awaitHttpResult(final String id, final long timeoutMillis) {
        return await(() -> this.httpResults.get(id), timeoutMillis);
    }

    /** @return the batch id of every POST /messages received, refused ones included, in order */
    public synchronized List<String> batchIds() {
        return new ArrayList<>(this.receivedBatchIds);
    }

    /** @return every POST /console body, in order */
    public synchronized List<JsonObject> consoleUploads() {
        return new ArrayList<>(this.consoleUploads);
    }

    /** @return every POST /commands/catalogue body, in order */
    public synchronized List<JsonObject> cataloguePages() {
        return new ArrayList<>(this.cataloguePages);
    }

    /** @return the requests received for a path, e.g. {@code "/messages"} */
    public synchronized int requestCount(final String path) {
        return this.requestCounts.getOrDefault(path, 0);
    }

    // -- serving --------------------------------------------------------------------------------------------------

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath().substring("/v1".length());
            final String route = exchange.getRequestMethod() + " " + path;
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final boolean authorized = ("Bearer " + this.token).equals(
                    exchange.getRequestHeaders().getFirst("Authorization"));
            int failure = 0;
            synchronized (this) {
                this.requestCounts.merge(path, 1, Integer::sum);
                if (route.equals("POST /messages")) {
                    this.receivedBatchIds.add(json(body).get("batchId").getAsString());
                }
                if (this.longPoll) {
                    exchange.getResponseHeaders().set("X-MCSync-Capabilities", "long-poll");
                }
                final int[] fail = this.failures.get(path);
                if (authorized && fail != null && fail[0] > 0) {
                    fail[0]--;
                    failure = fail[1];
                }
            }
            if (!authorized) {
                error(exchange, 401, "unauthorized");
            } else if (failure != 0) {
                error(exchange, failure, "failing as asked");
            } else if (route.equals("GET /message")) {
                message(exchange);
            } else if (route.equals("POST /messages")) {
                batch(json(body));
            } else if (route.equals("GET /stream")) {
                stream(exchange);
                return;
            } else if (route.equals("GET /commands")) {
                send(exchange, 200, take(this.commands));
            } else if (route.equals("POST /commands/catalogue")) {
                changed(() -> this.cataloguePages.add(json(body)));
            } else if (route.startsWith("POST /commands/")) {
                changed(() -> this.commandResults.put(path.substring("/commands/".length()), json(body)));
            } else if (route.equals("GET /http")) {
                send(exchange, 200, take(this.httpRequests));
            } else if (route.startsWith("POST /http/")) {
                changed(() -> this.httpResults.put(path.substring("/http/".length()), json(body)));
            } else if (route.equals("POST /console")) {
                changed(() -> this.consoleUploads.add(json(body)));
            } else if (route.equals("GET /flow-commands")) {
                final JsonArray names = new JsonArray();
                synchronized (this) {
                    this.flowCommands.forEach(names::add);
                }
                send(exchange, 200, names);
            } else if (route.equals("GET /update") || route.equals("GET /update/download")) {
                update(exchange, path.endsWith("/download"));
            } else {
                error(exchange, 404, "no such endpoint: " + route);
            }
            if (exchange.getResponseCode() == -1) {
                send(exchange, 200, new JsonObject());
            }
        } catch (final RuntimeException e) {
            if (exchange.getResponseCode() == -1) {
                error(exchange, 400, "unreadable request: " + e);
            }
        } finally {
            exchange.close();
        }
    }

    private void message(final HttpExchange exchange) throws IOException {
        final String wait = exchange.getRequestHeaders().getFirst("X-MCSync-Wait");
        final JsonArray taken;
        synchronized (this) {
            if (wait != null && this.longPoll) {
                await(() -> this.closed || !this.messages.isEmpty() || !this.commands.isEmpty()
                        || !this.httpRequests.isEmpty() ? Boolean.TRUE : null, seconds(wait) * 1000L);
                exchange.getResponseHeaders().set("X-MCSync-Waited", String.valueOf(seconds(wait)));
            }
            taken = take(this.messages);
            exchange.getResponseHeaders().set("X-MCSync-Poll-After", String.valueOf(this.pollAfterSeconds));
            exchange.getResponseHeaders().set("X-MCSync-Pending-Commands", String.valueOf(this.commands.size()));
            exchange.getResponseHeaders().set("X-MCSync-Pending-Http", String.valueOf(this.httpRequests.size()));
        }
        send(exchange, 200, taken);
    }

    private void batch(final JsonObject batch) {
        final List<JsonObject> received = new ArrayList<>();
        batch.getAsJsonArray("interactions").forEach(i -> received.add(i.getAsJsonObject()));
        final JsonElement batchId = batch.get("batchId");
        changed(() -> {
            if (batchId == null || batchId.isJsonNull() || this.batchIds.add(batchId.getAsString())) {
                this.interactions.addAll(received);
            }
        });
    }

    private void stream(final HttpExchange exchange) throws IOException {
        final int heartbeat;
        synchronized (this) {
            if (!this.streamEnabled || this.closed) {
                error(exchange, 404, "no stream");
                return;
            }
            heartbeat = this.heartbeatSeconds;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        final Stream stream = new Stream(exchange);
        final JsonObject hello = new JsonObject();
        hello.addProperty("protocol", 1);
        hello.addProperty("heartbeatSeconds", heartbeat);
        stream.send("hello", hello);
        synchronized (this) {
            this.streams.add(stream);
        }
        stream.beat(heartbeat);
        synchronized (this) {
            this.streams.remove(stream);
        }
    }

    private void update(final HttpExchange exchange, final boolean download) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (final String pair : raw == null ? new String[0] : raw.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        final String loader = query.get("loader");
        final String minecraft = query.get("minecraft");
        final Build build;
        synchronized (this) {
            build = this.builds.get(loader + "|" + minecraft);
        }
        if (build == null) {
            error(exchange, 404, "no build for " + loader + " " + minecraft);
        } else if (download) {
            send(exchange, 200, "application/java-archive", build.jar);
        } else {
            send(exchange, 200, object("version", build.version, "url", baseUrl() + "/update/download?loader="
                    + URLEncoder.encode(loader, StandardCharsets.UTF_8)
                    + "&minecraft=" + URLEncoder.encode(minecraft, StandardCharsets.UTF_8), "sha256", build.sha256));
        }
    }

    // -- helpers --------------------------------------------------------------------------------------------------

    /** Pushes an event on every open stream; returns how many streams took it. */
    private int push(final String type, final JsonObject fields) {
        final List<Stream> open;
        synchronized (this) {
            open = new ArrayList<>(this.streams);
        }
        int taken = 0;
        for (final Stream stream : open) {
            taken += stream.send(type, fields) ? 1 : 0;
        }
        return taken;
    }

    private synchronized void changed(final Runnable change) {
        change.run();
        notifyAll();
    }

    private synchronized JsonArray take(final List<JsonObject> queue) {
        final JsonArray taken = new JsonArray();
        queue.forEach(taken::add);
        queue.clear();
        return taken;
    }

    private synchronized <T> T await(final Supplier<T> condition, final long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        T found;
        while ((found = condition.get()) == null) {
            final long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return found;
    }

    private static int seconds(final String value) {
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject json(final byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject object(final String... keysAndValues) {
        final JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void send(final HttpExchange exchange, final int status, final JsonElement json)
            throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(final HttpExchange exchange, final int status, final String text) throws IOException {
        send(exchange, status, object("error", text));
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** A build offered on GET /update. */
    private record Build(String version, byte[] jar, String sha256) {
    }

    /** One open GET /stream: one JSON object per line, numbered from 1. */
    private static final class Stream {

        private final HttpExchange exchange;
        private final OutputStream out;
        private long seq;
        private boolean open = true;

        Stream(final HttpExchange exchange) {
            this.exchange = exchange;
            this.out = exchange.getResponseBody();
        }

        synchronized boolean send(final String type, final JsonObject fields) {
            if (!this.open) {
                return false;
            }
            final JsonObject event = new JsonObject();
            event.addProperty("type", type);
            event.addProperty("seq", ++this.seq);
            fields.entrySet().forEach(e -> event.add(e.getKey(), e.getValue()));
            try {
                this.out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
                this.out.flush();
                return true;
            } catch (final IOException e) {
                close();
                return false;
            }
        }

        /** Sends a heartbeat every {@code seconds} until the stream closes. */
        synchronized void beat(final int seconds) {
            final long interval = Math.max(1, seconds) * 1000L;
            long next = System.currentTimeMillis() + interval;
            while (this.open) {
                final long left = next - System.currentTimeMillis();
                if (left <= 0) {
                    send("heartbeat", new JsonObject());
                    next += interval;
                    continue;
                }
                try {
                    wait(left);
                } catch (final InterruptedException e) {
                    close();
                }
            }
        }

        synchronized void close() {
            if (this.open) {
                this.open = false;
                this.exchange.close();
                notifyAll();
            }
        }
    }
}
