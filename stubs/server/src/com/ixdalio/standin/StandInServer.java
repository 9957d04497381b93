/*
 * The stand-in server: a small working replacement for the app's backend, which can't be had.
 * A plain JDK HTTP server, in memory, seeded from data/standin-data.json. It answers only the
 * requests the app's Api* classes send, always as {"status", "message", "data"}, computing each
 * answer from its state and the request. It also stands in, plainly, for the SMS gateway (codes
 * are kept and logged), OCR and face match, payment (orders stay unpaid unless a test marks them
 * paid) and the H5 pages (a plain page naming its route).
 */
package com.ixdalio.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    /**
     * The port the app's server_url setting names; a test run may move it (-Dstandin.port) and
     * point the app there.
     */
    public static final int PORT = Integer.getInteger("standin.port", 18080);

    /** What a handler answers with: the request's form values, files, and the state. */
    public interface Handler {
        Object handle(Request request) throws IOException;
    }

    /** A refused request: reaches the app's onFailure(status, message). */
    public static class Failure extends RuntimeException {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class Request {
        public final Map<String, String> params;
        /** Multipart file parts by field name. */
        public final Map<String, byte[]> files;
        public final State state;
        public final String path;

        Request(String path, Map<String, String> params, Map<String, byte[]> files, State state) {
            this.path = path;
            this.params = params;
            this.files = files;
            this.state = state;
        }

        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public int getInt(String key, int defaultValue) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /** The value, refusing the request when it is missing. */
        public String require(String key) {
            String value = get(key);
            if (value.isEmpty()) throw new Failure(1, "缺少参数 " + key);
            return value;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    private volatile State state = State.load();

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        register("__reset", r -> {
            state = State.load();
            return null;
        });
        register("__sms", r -> r.state.smsCodes.get(r.require("mobile")));
        PlatformHandlers.register(this);
        UserHandlers.register(this);
        CourseHandlers.register(this);
        PlanHandlers.register(this);
        MineHandlers.register(this);
    }

    public void register(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /**
     * Serves every request under /[prefix] with [handler] itself: calls that are not the app's form
     * POSTs (the tracking SDK's JSON events).
     */
    public void registerRaw(String prefix, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext("/" + prefix, handler);
    }

    public void start() {
        http.start();
        log("listening on " + http.getAddress());
    }

    public void stop() {
        http.stop(0);
    }

    public State state() {
        return state;
    }

    /**
     * Starts the server on {@link #PORT} unless one already answers there (as one started by an
     * earlier test does), and gives it fresh state from the data file either way.
     */
    public static void ensureRunning() throws IOException {
        if (!call("__reset")) {
            new StandInServer(PORT).start();
        }
    }

    /** Posts to the running server; false when none answers. */
    public static boolean call(String pathAndQuery) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + pathAndQuery).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(500);
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** A test's own look-up on the running server, e.g. the SMS code kept for a mobile. */
    public static JsonElement query(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return body.get("data");
        }
    }

    static void log(String message) {
        System.out.println("[stand-in server] " + message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("files/")) {
                byte[] file = state.files.get(path.substring("files/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", file);
                }
                return;
            }
            if (path.startsWith("h5")) {
                String route = exchange.getRequestURI().toString();
                String page = "<html><head><title>" + route + "</title></head><body><h1>" + route + "</h1></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, params, files);
            } else {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            JsonObject answer = new JsonObject();
            Handler handler = handlers.get(path);
            if (handler == null) {
                answer.addProperty("status", 404);
                answer.addProperty("message", "unknown call " + path);
                answer.add("data", JsonNull.INSTANCE);
            } else {
                try {
                    Object data;
                    synchronized (this) {
                        data = handler.handle(new Request(path, params, files, state));
                    }
                    answer.addProperty("status", 0);
                    answer.addProperty("message", "");
                    answer.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
                } catch (Failure failure) {
                    answer.addProperty("status", failure.status);
                    answer.addProperty("message", failure.getMessage());
                    answer.add("data", JsonNull.INSTANCE);
                }
            }
            log(path + " " + params.keySet() + " -> " + answer.get("status"));
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("fault: " + e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }
}
