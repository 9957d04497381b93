/*
 * The stand-in server's state: the data file's tree, loaded anew on each reset, with what the
 * calls add to it (SMS codes kept for their check, uploaded files served back by URL).
 */
package com.ixdalio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class State {

    /** The seeded data: platforms, users, courses, plans, messages, papers, documents, ads. */
    public final JsonObject data;
    /** The SMS code last sent to each mobile. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Files served under /files/<name>: uploads and generated media. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    private State(JsonObject data) {
        this.data = data;
    }

    static State load() {
        try (InputStream in = State.class.getResourceAsStream("/standin-data.json")) {
            if (in == null) throw new IllegalStateException("standin-data.json is not on the class path");
            return new State(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh id for something the calls create. */
    public String newId() {
        return String.valueOf(nextId.incrementAndGet());
    }

    /** The seeded list under [key], created empty when the data file has none. */
    public JsonArray list(String key) {
        if (!data.has(key)) data.add(key, new JsonArray());
        return data.getAsJsonArray(key);
    }

    /** The element of list [key] whose [field] equals [value] as text, or null. */
    public JsonObject find(String key, String field, String value) {
        for (JsonElement element : list(key)) {
            JsonObject object = element.getAsJsonObject();
            JsonElement fieldValue = object.get(field);
            if (fieldValue != null && !fieldValue.isJsonNull() && fieldValue.getAsString().equals(value)) return object;
        }
        return null;
    }

    /** Keeps [bytes] and answers the path the app loads it from. */
    public String storeFile(String name, byte[] bytes) {
        String stored = newId() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(stored, bytes);
        return "http://127.0.0.1:" + StandInServer.PORT + "/files/" + stored;
    }
}
