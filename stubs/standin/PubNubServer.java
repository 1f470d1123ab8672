package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for PubNub's network, not PubNub: a small relay on the JDK's HTTP server for the REST calls
 * that pubnub-gson 4.29.2 makes for this library: publish (with its meta), the subscribe long-poll with
 * timetokens and filter-expr, heartbeat and leave. Plain HTTP on 127.0.0.1; one key space for all keys.
 */
public class PubNubServer {
    /**
     * A subscribe long-poll is held here for at most 30 seconds before an empty reply, whereas
     * PubNub's service holds one open for several minutes.
     */
    private static final long LONG_POLL_MILLIS = 30000;
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\|\\||&&|==|<=|\\(|\\)|'[^']*'|\"[^\"]*\"|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.-]*)");

    public static class Message {
        public final String channel;
        public final long timetoken;
        public final String publisher;
        public final JsonElement payload;
        public final JsonElement meta;

        Message(String channel, long timetoken, String publisher, JsonElement payload, JsonElement meta) {
            this.channel = channel;
            this.timetoken = timetoken;
            this.publisher = publisher;
            this.payload = payload;
            this.meta = meta;
        }
    }

    private final HttpServer server;
    /**
     * Every published message stays in this list for the server's lifetime, so a poll with an old
     * timetoken receives all of them, unlike PubNub, which keeps only a short cache per channel.
     */
    private final List<Message> messages = new ArrayList<>();
    private final List<String> subscribedChannels = new ArrayList<>();
    private long lastTimetoken;

    public PubNubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "pubnub-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Publishes as the other side of the session does; meta may be null. */
    public synchronized long publish(String channel, String publisher, JsonElement payload, JsonElement meta) {
        messages.add(new Message(channel, nextTimetoken(), publisher, payload, meta));
        System.out.println("PubNub stand-in: published to " + channel + ": " + payload + (meta != null ? " meta " + meta : ""));
        notifyAll();
        return lastTimetoken;
    }

    private long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    /** The payloads published to a channel, oldest first. */
    public synchronized List<JsonObject> payloads(String channel) {
        List<JsonObject> result = new ArrayList<>();
        for (Message message : messages) {
            if (message.channel.equals(channel) && message.payload.isJsonObject()) {
                result.add(message.payload.getAsJsonObject());
            }
        }
        return result;
    }

    /** Whether a client has opened a subscription (its first long-poll) to the channel. */
    public synchronized boolean isSubscribed(String channel) {
        return subscribedChannels.contains(channel);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().split("/", 8);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.length == 8 && path[1].equals("publish")) {
                long timetoken = publish(decode(path[5]), query.get("uuid"), JsonParser.parseString(decode(path[7])),
                        query.containsKey("meta") ? JsonParser.parseString(query.get("meta")) : null);
                respond(exchange, 200, "[1,\"Sent\",\"" + timetoken + "\"]");
            } else if (path.length >= 5 && path[1].equals("v2") && path[2].equals("subscribe")) {
                // Only the channels named in the path are read, and a channel-group query
                // parameter is ignored; names are compared exactly, so a wildcard channel matches
                // nothing.
                respond(exchange, 200, subscribe(Arrays.asList(decode(path[4]).split(",")),
                        Long.parseLong(query.getOrDefault("tt", "0")), query.get("filter-expr")).toString());
            } else if (path.length == 8 && path[2].equals("presence") && (path[7].equals("heartbeat") || path[7].equals("leave"))) {
                // Heartbeat and leave get a fixed OK and change no state, so no presence events or
                // occupancy ever arise, unlike PubNub, which tracks each client's presence.
                respond(exchange, 200, "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
            } else {
                respond(exchange, 404, "{\"status\":404,\"error\":true,\"message\":\"Not Found\"}");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"status\":400,\"error\":true,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private synchronized JsonObject subscribe(List<String> channels, long timetoken, String filter) {
        JsonArray delivered = new JsonArray();
        if (timetoken == 0) {
            subscribedChannels.addAll(channels);
            timetoken = nextTimetoken();
        } else {
            long deadline = System.currentTimeMillis() + LONG_POLL_MILLIS;
            while (lastTimetoken <= timetoken && System.currentTimeMillis() < deadline) {
                try {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            for (Message message : messages) {
                if (message.timetoken > timetoken && channels.contains(message.channel)
                        && (filter == null || filter.isEmpty() || matches(filter, message.meta))) {
                    delivered.add(envelope(message));
                }
            }
        }

        JsonObject next = new JsonObject();
        next.addProperty("t", Long.toString(Math.max(timetoken, lastTimetoken)));
        next.addProperty("r", 1);
        JsonObject result = new JsonObject();
        result.add("t", next);
        result.add("m", delivered);
        return result;
    }

    private static JsonObject envelope(Message message) {
        JsonObject publishMeta = new JsonObject();
        publishMeta.addProperty("t", Long.toString(message.timetoken));
        publishMeta.addProperty("r", 1);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("a", "1");
        envelope.addProperty("f", 0);
        envelope.addProperty("i", message.publisher);
        envelope.add("p", publishMeta);
        envelope.addProperty("c", message.channel);
        envelope.add("d", message.payload);
        if (message.meta != null) {
            envelope.add("u", message.meta);
        }
        return envelope;
    }

    /** Evaluates a filter expression (==, <=, &&, ||, parentheses, quoted strings, numbers, meta keys). */
    static boolean matches(String filter, JsonElement meta) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(filter);
        int position = 0;
        while (matcher.find(position) && matcher.start() == position) {
            tokens.add(matcher.group(1));
            position = matcher.end();
        }
        if (filter.substring(position).trim().length() > 0) {
            throw new IllegalArgumentException("Invalid filter expression at " + position + ": " + filter);
        }
        int[] index = {0};
        boolean result = or(tokens, index, meta != null && meta.isJsonObject() ? meta.getAsJsonObject() : new JsonObject());
        if (index[0] != tokens.size()) {
            throw new IllegalArgumentException("Invalid filter expression: " + filter);
        }
        return result;
    }

    private static boolean or(List<String> tokens, int[] index, JsonObject meta) {
        boolean result = and(tokens, index, meta);
        while (index[0] < tokens.size() && tokens.get(index[0]).equals("||")) {
            index[0]++;
            result |= and(tokens, index, meta);
        }
        return result;
    }

    private static boolean and(List<String> tokens, int[] index, JsonObject meta) {
        boolean result = comparison(tokens, index, meta);
        while (index[0] < tokens.size() && tokens.get(index[0]).equals("&&")) {
            index[0]++;
            result &= comparison(tokens, index, meta);
        }
        return result;
    }

    private static boolean comparison(List<String> tokens, int[] index, JsonObject meta) {
        if (tokens.get(index[0]).equals("(")) {
            index[0]++;
            boolean result = or(tokens, index, meta);
            expect(tokens, index, ")");
            return result;
        }
        JsonPrimitive left = operand(tokens.get(index[0]++), meta);
        String operator = tokens.get(index[0]++);
        JsonPrimitive right = operand(tokens.get(index[0]++), meta);
        if (left == null || right == null) {
            return false;
        }
        boolean numbers = left.isNumber() && right.isNumber();
        if (operator.equals("==")) {
            return numbers ? left.getAsDouble() == right.getAsDouble() : left.getAsString().equals(right.getAsString());
        }
        if (operator.equals("<=")) {
            return numbers && left.getAsDouble() <= right.getAsDouble();
        }
        throw new IllegalArgumentException("Unknown operator " + operator);
    }

    private static JsonPrimitive operand(String token, JsonObject meta) {
        if (token.startsWith("'") || token.startsWith("\"")) {
            return new JsonPrimitive(token.substring(1, token.length() - 1));
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new JsonPrimitive(Double.parseDouble(token));
        }
        JsonElement value = meta.get(token);
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
    }

    private static void expect(List<String> tokens, int[] index, String token) {
        if (index[0] >= tokens.size() || !tokens.get(index[0]).equals(token)) {
            throw new IllegalArgumentException("Expected " + token);
        }
        index[0]++;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return result;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
