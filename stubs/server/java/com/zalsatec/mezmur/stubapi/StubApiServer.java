/*
 * Replacement for the app's web API, which cannot be reached here: a small HTTP server on this
 * machine that answers the calls of com.zalsatec.mezmur.api.APIService from the data file
 * stub-api-data.json (categories with their parent, tracks with their category). Tracks come
 * newest first, PAGE_SIZE at a time. It runs in the launcher's and the tests' own process.
 */
package com.zalsatec.mezmur.stubapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubApiServer {
    public static final int PAGE_SIZE = 10;

    private final JsonArray mCategories;
    private final JsonArray mTracks;
    private final Gson mGson = new Gson();
    private HttpServer mServer;
    private int mPort;

    public StubApiServer() {
        JsonObject data = mGson.fromJson(new InputStreamReader(
                StubApiServer.class.getResourceAsStream("/stub-api-data.json"), StandardCharsets.UTF_8), JsonObject.class);
        mCategories = data.getAsJsonArray("categories");
        mTracks = data.getAsJsonArray("tracks");
    }

    /**
     * Listens on 127.0.0.1, on the port it had before a stop, else on a free one.
     */
    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/api/categories", this::categories);
        mServer.createContext("/api/tracks", this::tracks);
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The base URL that the app's API setting takes.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mPort + "/api/";
    }

    /**
     * Adds a track to the data while the server runs, as the real service gets new uploads.
     */
    public synchronized void addTrack(String uniqId, String title, int categoryId, long added) {
        JsonObject track = new JsonObject();
        track.addProperty("uniqId", uniqId);
        track.addProperty("title", title);
        track.addProperty("ytThumb", "");
        track.addProperty("urlFlv", uniqId + ".mp3");
        track.addProperty("ytLength", 180);
        track.addProperty("added", added);
        track.addProperty("category", categoryId);
        mTracks.add(track);
    }

    /**
     * GET categories[?parent=ID]: the main categories, or the sub-categories of a parent, each
     * with hasSubCategories and the count of its published tracks.
     */
    private synchronized void categories(HttpExchange exchange) throws IOException {
        int parent = (int) number(query(exchange), "parent", 0);
        JsonArray result = new JsonArray();
        for (JsonElement element : mCategories) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("parent").getAsInt() != parent) {
                continue;
            }
            int id = category.get("id").getAsInt();
            JsonObject answer = category.deepCopy();
            answer.remove("parent");
            answer.addProperty("hasSubCategories", hasChildren(id) ? 1 : 0);
            int published = 0;
            for (JsonElement track : mTracks) {
                if (belongsTo(track.getAsJsonObject().get("category").getAsInt(), id)) {
                    published++;
                }
            }
            answer.addProperty("publishedvideos", published);
            result.add(answer);
        }
        send(exchange, result);
    }

    /**
     * GET tracks[?category=ID][&added_after=T | &added_before=T]: the newest page of a category's
     * tracks (all tracks without a category), of those added before T, or, with added_after, the
     * page of tracks added after T that follows on from T.
     */
    private synchronized void tracks(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        long category = number(query, "category", -1);
        long after = number(query, "added_after", Long.MIN_VALUE);
        long before = number(query, "added_before", Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : mTracks) {
            JsonObject track = element.getAsJsonObject();
            long added = track.get("added").getAsLong();
            if ((category < 0 || belongsTo(track.get("category").getAsInt(), (int) category))
                    && added > after && added < before) {
                found.add(track);
            }
        }
        Comparator<JsonObject> newestFirst = Comparator.comparingLong(t -> -t.get("added").getAsLong());
        if (query.containsKey("added_after")) {
            found.sort(newestFirst.reversed());
            found = new ArrayList<>(found.subList(0, Math.min(PAGE_SIZE, found.size())));
        }
        found.sort(newestFirst);
        JsonArray result = new JsonArray();
        for (JsonObject track : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            result.add(track);
        }
        send(exchange, result);
    }

    private boolean hasChildren(int id) {
        for (JsonElement element : mCategories) {
            if (element.getAsJsonObject().get("parent").getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * A track's category belongs to a category when it is that category or one of its children.
     */
    private boolean belongsTo(int trackCategory, int id) {
        if (trackCategory == id) {
            return true;
        }
        for (JsonElement element : mCategories) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("id").getAsInt() == trackCategory) {
                return category.get("parent").getAsInt() == id;
            }
        }
        return false;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return query;
    }

    private static long number(Map<String, String> query, String name, long defaultValue) {
        return query.containsKey(name) ? Long.parseLong(query.get(name)) : defaultValue;
    }

    private void send(HttpExchange exchange, JsonArray body) throws IOException {
        byte[] bytes = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
